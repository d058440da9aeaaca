package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.storage.ITransactionStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 트랜잭션 매니저
 *
 */
public class TransactionManager{

	private Log log = LogFactory.getLog(TransactionManager.class);
	private List<ITransactionStorage> storages = new ArrayList<ITransactionStorage>();
	private ITransaction transaction;
	
	/**
	 * 트랜잭션 정보가 유효한지 검사한다.
	 * @return
	 */
	public boolean isValid(){
		try{
			validate();
		}catch(LicenseValidatorException e){
			return false;
		}
		return true;
	}
	/**
	 * 트랜잭션 한계치에 대해 검증한다. 한계치를 넘어설경우 익셉션 발생
	 * @throws LicenseValidatorException
	 */
	public void validate() throws LicenseValidatorException{
		if(this.transaction == null)
			throw new LicenseValidatorException(LicenseValidatorException.LICENSE_ERROR, "There is no transaction information.");
		
		// isAvailable may first reset counters for a new day, month or year, so a limit hit
		// yesterday can pass today.
		if(transaction.isAvailable() == false){
			StringBuilder message = new StringBuilder();
			message.append("The transaction exceed the limit.");
			log.error("The transaction exceed the limit : " + transaction.toString());
			throw new LicenseValidatorException(LicenseValidatorException.LICENSE_TRANSACTION_LIMIT_ERROR,message.toString());
		}
	}

	/**
	 * 라이센스 정보로부터 트랜잭션 한계치를 설정한다.
	 * @param license
	 */
	public void install(ILicense license){
		// A missing or non-numeric value becomes -1, which Transaction treats as no limit for that
		// period.
		long transactionDay = NumberUtils.toLong(license.getParams().getValue("transaction.day"), -1);
		long transactionMonth = NumberUtils.toLong(license.getParams().getValue("transaction.month"), -1);
		long transactionYear = NumberUtils.toLong(license.getParams().getValue("transaction.year"), -1);

		// Replaces any loaded transaction with zero counts. Nothing reaches storage until the next
		// save or addTransaction.
		transaction = new Transaction(transactionDay, transactionMonth, transactionYear); 
	}

	/**
	 * 트랜잭션 카운팅을 증가시키고, 저장소로 업데이트 한다. 
	 */
	public void addTransaction(){
		if(transaction != null){
			// Without an installed or loaded transaction, nothing is counted or saved.
			transaction.increment();
			save();
		}
	}
	
	/**
	 * 스토리지로부터 트랜잭션 정보를 로드한다.
	 */
	public void load(){
		// The first storage that returns a non-null transaction wins. Exceptions are logged and
		// the next storage is tried.
		for(ITransactionStorage storage : storages){
			try {
				ITransaction transaction = storage.read();
				if(transaction != null){
					this.transaction = transaction;
					break;
				}
			} catch (Exception e) {
				log.warn(e.toString());
			}
		}
	}
	/**
	 * 트랜잭션 정보를 스토리지에 대하여 업데이트 한다.
	 * 
	 */
	public void save(){
		if(transaction == null)
			return;
		// For a Transaction, this is the same monitor its synchronized increment and update use,
		// so counts cannot change mid-write. An IOException from one storage does not stop the
		// others.
		synchronized(transaction){
			for(ITransactionStorage storage : storages){
				try {
					storage.write(transaction);
				} catch (IOException e) {
					log.warn(e.toString());
				}
			}
		}
	}
	
	/**
	 * 트랜잭션 스토리지를 등록한다.
	 * @param storage
	 * @return
	 */
	public boolean addStorage(ITransactionStorage storage){
		return this.storages.add(storage);
	}
	/**
	 * 트랜잭션 스토리지를 등록한다. 등록 순서를 결정한다.
	 * @param index
	 * @param storage
	 */
	public void addStorage(int index, ITransactionStorage storage){
		this.storages.add(index, storage);
	}

	public ITransaction getTransaction() {
		return transaction;
	}
	
	
}
