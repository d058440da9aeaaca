package filters;

import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * 요청 문자 인코딩 필터. init parameter "encoding" 을 사용한다.
 */
public class SetCharacterEncodingFilter extends CharacterEncodingFilter {
}
