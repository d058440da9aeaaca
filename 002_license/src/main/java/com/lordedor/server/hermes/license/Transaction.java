/*
 * Counts transactions against daily, monthly and annual limits, and resets each count when the
 * calendar day, month or year moves past that of the last update. Every increment and availability
 * check first runs update, which adjusts a time offset when the system clock moves backward and
 * then records the raw clock in lastTime. The state round-trips through serialize and deserialize
 * as eight longs, and copy and deserialize rebuild it without running update.
 */
package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.decoder.io.LicenseDataReader;
import com.lordedor.server.hermes.license.decoder.io.LicenseDataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * 트랜잭션 정보 관리 클래스
 * 
 */
public class Transaction implements ITransaction, Serializable {
	private static final long serialVersionUID = -5175347347815427120L;

	/**
	 * Raw clock reading from the last update; the adjusted update time is lastTime plus
	 * timeOffset.
	 */
	private long lastTime = 0;
	/**
	 * Total amount the clock was seen to move backward, added to the clock when working out the
	 * current calendar date.
	 */
	private long timeOffset = 0;
	
	/**
	 * A limit of zero or less switches off that check in isAvailable.
	 */
	private long dailyLimit = 0;
	private long monthlyLimit = 0;
	private long annualLimit = 0;
	private long dailyCount = 0;
	private long monthlyCount = 0;
	private long annualCount = 0;

	public Transaction(long dailyLimit, long monthlyLimit, long annualLimit) {
		this(dailyLimit, 0, monthlyLimit, 0, annualLimit, 0);
	}
	public Transaction(long dailyLimit, long dailyCount, long monthlyLimit,
			long monthlyCount, long annualLimit, long annualCount) {

		this.dailyLimit = dailyLimit;
		this.dailyCount = dailyCount;
		this.monthlyLimit = monthlyLimit;
		this.monthlyCount = monthlyCount;
		this.annualLimit = annualLimit;
		this.annualCount = annualCount;
		
		// Stamps lastTime with the current clock, so a new instance compares later periods against
		// now.
		this.update();
	}
	
	/**
	 * Restores every field as given without calling update, so copies and deserialized instances
	 * keep their stored lastTime and offset.
	 */
	private Transaction(long dailyLimit, long dailyCount, long monthlyLimit,
			long monthlyCount, long annualLimit, long annualCount, long lastTime, long timeOffset) {

		this.dailyLimit = dailyLimit;
		this.dailyCount = dailyCount;
		this.monthlyLimit = monthlyLimit;
		this.monthlyCount = monthlyCount;
		this.annualLimit = annualLimit;
		this.annualCount = annualCount;
		this.lastTime = lastTime;
		this.timeOffset = timeOffset;
	}

	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#increment()
	 */
	@Override
	synchronized public void increment() {
		// Updating first lets a new day, month or year zero the counts before this transaction is
		// added to them.
		this.update();
		this.dailyCount++;
		this.monthlyCount++;
		this.annualCount++;
	}

	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		this.update();
		boolean available = true;
		// Unavailable once any enforced count reaches its limit; a daily limit of 100 with 100
		// counted today returns false.
		if(this.dailyLimit > 0 && this.dailyCount >= this.dailyLimit) {
			available = false;
		}else if(this.monthlyLimit > 0 && this.monthlyCount >= this.monthlyLimit) {
			available = false;
		}else if(this.annualLimit > 0 && this.annualCount >= this.annualLimit) {
			available = false;
		}
		return available;
	}
	
	/**
	 * Resets counts when the offset-adjusted current date is later than the offset-adjusted date
	 * of the last update, clearing the period that changed and every shorter one.
	 */
	synchronized protected void update() {
		this.checkTimeModification();

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + this.timeOffset);
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH) +1;
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		Calendar updated = Calendar.getInstance();
		updated.setTimeInMillis(this.getUpdateTimeMillis());
		int updatedYear = updated.get(Calendar.YEAR);
		int updatedMonth = updated.get(Calendar.MONTH) + 1;
		int updatedDay = updated.get(Calendar.DAY_OF_MONTH);

		if((nowYear != updatedYear) || (nowMonth != updatedMonth)
				|| (nowDay != updatedDay)) {

			// Day 5 to day 6 of one month clears only the daily count, a later month in the same
			// year clears daily and monthly, and a later year clears all three; a date that
			// appears earlier resets nothing.
			if((nowYear == updatedYear)
					&& (nowMonth == updatedMonth)
					&& (nowDay > updatedDay)) {
				this.dailyCount = 0;
			}else if((nowYear == updatedYear) && (nowMonth > updatedMonth)) {
				this.dailyCount = 0;
				this.monthlyCount = 0;
			} else if(nowYear > updatedYear) {
				this.dailyCount = 0;
				this.monthlyCount = 0;
				this.annualCount = 0;
			}
		}

		// Stores the raw clock, not the adjusted time, so checkTimeModification can compare the
		// next raw reading against it.
		this.lastTime = System.currentTimeMillis();
	}
	/**
	 * With lastTime 10,000 and a clock of 4,000, diff is -6,000 and the offset grows by 6,000,
	 * keeping the adjusted time at 10,000; if an offset exists and more than 86,400,000 ms passed,
	 * the whole gap is subtracted from it.
	 */
	protected void checkTimeModification(){
		long diff = System.currentTimeMillis() - this.lastTime;
		if(diff < 0){
			this.timeOffset += Math.abs(diff);
		}else if(this.timeOffset > 0 && diff > 24 * 3600 * 1000){
			this.timeOffset -= diff;
		}
	}

	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getUpdateTimeMillis()
	 */
	@Override
	public long getUpdateTimeMillis(){
		return lastTime + timeOffset;
	}
	
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getLastTime()
	 */
	@Override
	public long getLastTime() {
		return lastTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getTimeOffset()
	 */
	@Override
	public long getTimeOffset() {
		return timeOffset;
	}
	
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getDailyLimit()
	 */
	@Override
	public long getDailyLimit() {
		return dailyLimit;
	}
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getMonthlyLimit()
	 */
	@Override
	public long getMonthlyLimit() {
		return monthlyLimit;
	}
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getAnnualLimit()
	 */
	@Override
	public long getAnnualLimit() {
		return annualLimit;
	}
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getMonthlyCount()
	 */
	@Override
	public long getMonthlyCount() {
		return monthlyCount;
	}
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getDailyCount()
	 */
	@Override
	public long getDailyCount() {
		return dailyCount;
	}
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#getAnnualCount()
	 */
	@Override
	public long getAnnualCount() {
		return annualCount;
	}
	
	/* (non-Javadoc)
	 * @see com.lordedor.server.hermes.license.ITransaction#copy()
	 */
	@Override
	public Transaction copy(){
		// Uses the private constructor so no update runs and neither counts nor timing fields
		// change during the copy.
		return new Transaction(dailyLimit, dailyCount, monthlyLimit, monthlyCount, annualLimit, annualCount, lastTime, timeOffset);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("updated: "+ new Date(lastTime) +"(");
		sb.append("daily limit: " + dailyLimit +", ");
		sb.append("daily count: " + dailyCount +", ");
		sb.append("monthly limit: " + monthlyLimit +", ");
		sb.append("monthly count: " + monthlyCount +", ");
		sb.append("annual limit: " + annualLimit +", ");
		sb.append("annual count: " + annualCount +")");
		return sb.toString();
	}
	/**
	 * Deserialize method
	 * @param bytes
	 * @return
	 * @throws IOException
	 */
	public static ITransaction deserialize(byte[] bytes) throws IOException{
		// Reads the eight longs in the order serialize writes them: lastTime, timeOffset, the
		// three limits, then the three counts.
		long read = 0;
		LicenseDataReader reader = new LicenseDataReader(new ByteArrayInputStream(bytes));
		read = reader.readLong();
		long lastTime = read;
		read = reader.readLong();
		long timeOffset = read;

		read = reader.readLong();
		long dailyLimit = read;
		read = reader.readLong();
		long monthlyLimit = read;
		read = reader.readLong();
		long annualLimit = read;

		read = reader.readLong();
		long dailyCount = read;
		read = reader.readLong();
		long monthlyCount = read;
		read = reader.readLong();
		long annualCount = read;
		
		return new Transaction(dailyLimit, dailyCount, monthlyLimit, monthlyCount, annualLimit, annualCount, lastTime, timeOffset);
	}
	/**
	 * Serialize method
	 * @param transaction
	 * @return
	 * @throws IOException
	 */
	public static byte[] serialize(ITransaction transaction) throws IOException{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		LicenseDataWriter writer = new LicenseDataWriter(bao);
		
		// This write order defines the byte layout that deserialize reads back, so changing one
		// requires changing the other.
		writer.writeLong(transaction.getLastTime());
		writer.writeLong(transaction.getTimeOffset());

		writer.writeLong(transaction.getDailyLimit());
		writer.writeLong(transaction.getMonthlyLimit());
		writer.writeLong(transaction.getAnnualLimit());

		writer.writeLong(transaction.getDailyCount());
		writer.writeLong(transaction.getMonthlyCount());
		writer.writeLong(transaction.getAnnualCount());
		
		byte[] result = bao.toByteArray();
		writer.closeQuietly();
		return result;
	}
}
