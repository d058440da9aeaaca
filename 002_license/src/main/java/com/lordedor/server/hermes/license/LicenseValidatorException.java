package com.lordedor.server.hermes.license;

/**
 * This is unchecked, so the throws clauses elsewhere do not force callers to catch it.
 */
public class LicenseValidatorException extends RuntimeException {

    /**
     * Set only in the constructors. There is no setter.
     */
    private int errorCode;

    /* Error Code */
    protected static final int LEVEL1_CIPHER = 1000000;
    /**
     * Codes are built from decimal positions: system in the millions, category times 10000, error
     * times 100, sub-code times 1. For example, LICENSE_ERROR = 3000000 + 5*10000 = 3050000,
     * LICENSE_TRANSACTION_LIMIT_ERROR = 3050200, and the daily sub-code = 3050201.
     * LICENSE_UNDEFINED_ERROR = 3059900. Keep each multiplier below the next position's step, or
     * codes from different levels collide.
     */
    protected static final int LEVEL2_CIPHER = 10000;
    protected static final int LEVEL3_CIPHER = 100;
    protected static final int LEVEL4_CIPHER = 1;
    protected static final int UNDEFINED = 99;
    /**
     * 해당 시스템 오류 에러 코드
     */
	public static final int SYSTEM_ERROR = 3000000;
	/**
	 * 라이센스 관련 에러 코드
	 */
	public static final int LICENSE_ERROR = SYSTEM_ERROR + LEVEL2_CIPHER * 5;

	// License Error Codes
	/**
	 * 라이센스 기간 만료
	 */
	public static final int LICENSE_EXPIRED_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 1;
	/**
	 * 라이센스 처리할수 없는 에러
	 */
	public static final int LICENSE_UNDEFINED_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 99;
	/**
	 * 라이센스 트랜잭션 횟수 초과
	 */
	public static final int LICENSE_TRANSACTION_LIMIT_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 2;
	/**
	 * 라이센스 CPU 수량 초과
	 */
	public static final int LICENSE_CPU_LIMIT_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 3;
	/**
	 * 라이센스 사용 IP 주소 오류
	 */
	public static final int LICENSE_IP_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 4;
	/**
	 * 라이센스 사용 MAC 주소 오류
	 */
	public static final int LICENSE_MAC_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 5;
	/**
	 * 라이센스 사용할수 없는 기능이 감지되었을때
	 */
	public static final int LICENSE_NOT_PERMITTED_FEATURE_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 6;
	/**
	 * 라이센스 사용할수 없는 영역에서 사용될때.
	 */
	public static final int LICENSE_DOMAIN_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 7;
	/**
	 * 라이센스 기능 사용 에러
	 */
	public static final int LICENSE_FILTER_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 8;
	/**
	 * 라이센스 접근 권한이 없는 요구를 할때.
	 */
	public static final int LICENSE_REQUEST_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 9;
	/**
	 * 라이센스 사용 에러
	 */
	public static final int LICENSE_FUNCTION_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 10;
	/**
	 * 라이센스 제품 구성 에러
	 */
	public static final int LICENSE_PRODUCT_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 11;
	/**
	 * 제품에 대한 라이센스 사용 권한 에러
	 */
	public static final int LICENSE_PRODUCTKEY_ERROR = LICENSE_ERROR + LEVEL3_CIPHER * 12;

	// Sub Code
	/**
	 * 라이센스 일 트랜잭션 초과
	 */
	public static final int LICENSE_EXCEED_DAILY_TRANSACTION_LIMIT_ERROR = LICENSE_TRANSACTION_LIMIT_ERROR + LEVEL4_CIPHER * 1;
	/**
	 * 라이센스 월 트랜잭션 초과
	 */
	public static final int LICENSE_EXCEED_MONTHLY_TRANSACTION_LIMIT_ERROR = LICENSE_TRANSACTION_LIMIT_ERROR + LEVEL4_CIPHER * 2;
	/**
	 * 라이센스 년 트랜잭션 초과
	 */
	public static final int LICENSE_EXCEED_ANNUAL_TRANSACTION_LIMIT_ERROR = LICENSE_TRANSACTION_LIMIT_ERROR + LEVEL4_CIPHER * 3;
	
	/**
	 * 라이센스 예외 생성자
	 * 
	 * @param errorCode
	 *            에러코드
	 * @param message
	 *            메세지
	 */
	public LicenseValidatorException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * 라이센스 예외 생성자
	 * 
	 * @param errorCode
	 *            에러코드
	 * @param message
	 *            메세지
	 * @param cause
	 *            내부오류
	 */
	public LicenseValidatorException(int errorCode, String message, Throwable cause) {
		// Keeps the cause so the decoder's original exception remains in the stack trace.
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * 라이센스 에러 코드를 반환
	 * 
	 * @return 에러코드
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
