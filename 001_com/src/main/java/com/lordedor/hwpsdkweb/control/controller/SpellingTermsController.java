/*
 * Serves two GET paths from one handler by branching on the servlet path. For /spellingterms, it
 * writes the SpellingTerms singleton's terms as JSON. For /updateterms, it calls
 * updateStamp(false) and returns a small HTML alert script. The status starts as 200 and is set
 * last: 400 for an unmatched path, 500 for any other exception.
 */
package com.lordedor.hwpsdkweb.control.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordedor.hwpsdkweb.control.SpellingTerms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SpellingTermsController {

    @GetMapping({"/spellingterms", "/updateterms"})
    public void getSpellingTerms(HttpServletRequest request, HttpServletResponse response) {
        int statusCode = HttpServletResponse.SC_OK;
        try {
            if (request.getServletPath().equals("/spellingterms")) {
                response.setContentType("application/json; charset=UTF-8");
                new ObjectMapper().writeValue(response.getWriter(), SpellingTerms.getInstance().getTerms());
            } else if (request.getServletPath().equals("/updateterms")) {
                // A false result is turned into an IOException so that the generic catch answers
                // 500.
                if (!SpellingTerms.getInstance().updateStamp(false)) {
                    throw new IOException();
                }

                response.setContentType("text/html; charset=UTF-8");
                response.getWriter().println("<script>alert('업데이트 완료!!');</script>");
            } else {
                // Any other path is signalled this way so that its own catch maps it to 400.
                throw new MalformedURLException();
            }
        } catch (MalformedURLException e) {
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
        } catch (Exception e) {
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        response.setStatus(statusCode);
    }
}
