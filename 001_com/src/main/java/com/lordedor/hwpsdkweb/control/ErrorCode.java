package com.lordedor.hwpsdkweb.control;

/**
 * Codes are grouped by thousands: license errors run 1000–1005 and font errors 2000–2007, each an
 * offset from its group base.
 */
public interface ErrorCode {
    public static final int SUCCESS = 0;


    //error code info
    //1000,  ERROR_LICENSE = 1000;   =>   License 관련 에러코드 
    //2000,  ERROR_FONT = 2000;      =>   Font 관련 에러코드 


    /**
     * License 관련 에러코드 
     */
    public static final int ERROR_LICENSE = 1000;

    /**
     * Same value as ERROR_LICENSE, so a received 1000 matches both names.
     */
    public static final int ERROR_LICENSE_BAD_REQUEST = 1000;               // 잘못된적인 요청에 대한 에러

    public static final int ERROR_LICENSE_COPY_FAILED = ERROR_LICENSE+1;    // 라이센스 파일 복사 실패
    
    public static final int ERROR_LICENSE_INVALID = ERROR_LICENSE+2;        // 라이센스 등록 비활성화

    public static final int ERROR_LICENSE_FILE_NOT_FOUND = ERROR_LICENSE+3; // 라이센스 파일 존재여부
    
    public static final int ERROR_LICENSE_REGISTER_FAILED = ERROR_LICENSE+4; // 라이센스 등록 파라미터 실패

    public static final int ERROR_LICENSE_UNSUPPORTED = ERROR_LICENSE+5;     // 라이센스 미지원


    /**
     * Font 관련 에러코드 
     */
    public static final int ERROR_FONT = 2000;
    
    public static final int ERROR_JSONFILE_NOT_FOUND = ERROR_FONT+1; // 폰트 jsonfile 불러오기 실패

    public static final int ERROR_FONT_REGISTER_FAILED = ERROR_FONT+2; // 폰트 등록 파라미터 실패

    public static final int ERROR_FONT_REGISTER_EXIST = ERROR_FONT+3; // 폰트 등록 중복 에러

    public static final int ERROR_FONT_DELETE_FAILED = ERROR_FONT+4; // 폰트 삭제 실패

    public static final int ERROR_FONT_GET_FAILED = ERROR_FONT+5;

    public static final int ERROR_FONT_INVALID = ERROR_FONT+6; 

    public static final int ERROR_JSONFILE_INVALID = ERROR_FONT+7;   

}
