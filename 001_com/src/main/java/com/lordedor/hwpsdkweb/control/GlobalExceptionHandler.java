/*
 * Spring controller advice that turns any exception thrown from a controller into a 500 response.
 * The body marks failure and carries code ERROR_FONT and the exception's message.
 */
package com.lordedor.hwpsdkweb.control;

import com.lordedor.hwpsdkweb.control.dto.ErrorResponseDto;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * 예외에 대한 처리를 담당하는 클래스
 */
@ControllerAdvice
public class GlobalExceptionHandler{


	/**
	 * runtime 시 예외에 대한 핸들러
	 * 
	 * @return ResponseEntity<ErrorResponseDto> 
     */
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<ErrorResponseDto> handleGeneralException(Exception ex) {
		// The code is 2000 for every exception type, license ones included. The text ends in
		// "null" when the exception has no message.
		ErrorResponseDto resBody = new ErrorResponseDto(false, String.valueOf(CustomFontException.ERROR_FONT), "An error occured... " + ex.getMessage());
		
        return new ResponseEntity<>(resBody, HttpStatus.INTERNAL_SERVER_ERROR); 
    }
}
