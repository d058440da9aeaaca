package com.lordedor.server.hermes.license;

/**
 * 트랜잭션 라이센스
 *
 */
public interface ITransaction {

	
	/**
	 * 트랜잭션 카운트 증가
	 */
	public void increment();
	
	/**
	 * 트랜잭션 사용이 가능한지 여부를 리턴한다.
	 * @return
	 */
	public boolean isAvailable();
	
	/**
	 * 시간 오프셋이 반영된 마지막 업데이트 시간을 리턴한다.
	 * @return
	 */
	public long getUpdateTimeMillis();
	/**
	 * 마지막 업데이트 시간을 리턴
	 * @return
	 */
	public long getLastTime();
	/**
	 * 시간 차이 오프셋
	 * @return
	 */
	public long getTimeOffset();
	/**
	 * 일 트랜잭션 제한 수 리턴
	 * @return
	 */
	public long getDailyLimit();
	/**
	 * 월 트랜잭션 제한 수 리턴
	 * @return
	 */
	public long getMonthlyLimit();
	/**
	 * 년 트랜잭션 제한 수 리턴
	 * @return
	 */
	public long getAnnualLimit();
	/**
	 * 월 트랜잭션 현재 수
	 * @return
	 */
	public long getMonthlyCount();
	/**
	 * 일 트랜잭션 현재 수
	 * @return
	 */
	public long getDailyCount();
	/**
	 * 연 트랜잭션 현재 수
	 * @return
	 */
	public long getAnnualCount();
	
	/**
	 * 현재 트랜잭션을 복사
	 * @return
	 */
	public ITransaction copy();
	
	
}
