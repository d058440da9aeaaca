/*
 * Refuses every request with 410 Gone unless a license check passes. When LicenseUtil's search
 * finds a license file, that file's validation decides. With no license file, requests pass only
 * while the current time is before the fixed lock time. The check runs on every request, so adding
 * or removing a license file changes the result without a restart.
 */
package filters;

import com.lordedor.hwpsdkweb.utils.LicenseUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialFilter implements Filter {
    protected final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Parsed as UTC by GetFormatToDate on each check.
     */
    protected final static String TIME_LOCK = "2019-07-01 00:00:00"; // define the lock date
    protected FilterConfig filterConfig;
    private final static Logger LOG = LoggerFactory.getLogger(TrialFilter.class);

    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // check license
        File licenseFile = LicenseUtil.getLicenseFile(true);
        Boolean isValid = false;

        if (licenseFile != null && licenseFile.exists()){
            // A license file that is present but fails validation is refused, even before the lock
            // time.
            isValid= LicenseUtil.isValid(licenseFile);
        }else{
            // 라이센스 적용되어 있지 않다면 Trial
            isValid = !CheckExpiredTime(servletRequest);
        }

        // 라이센스가 유효하다면 패스
        if (isValid){
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_GONE);
        }
    }

    public void destroy() {
        filterConfig = null;
    }

    private Date GetFormatToDate(String format) {
        // A new formatter is created on each call, so request threads never share one
        // SimpleDateFormat instance.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT); //"yyyy-MM-dd HH:mm:ss"

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // set time zone as UTC

        Date date = null;

        try {
            // A ParseException yields null, which CheckExpiredTime tests for.
            date = dateFormat.parse(format);
        } catch (ParseException e) {
            return null;
        }

        return date;
    }

    protected boolean CheckExpiredTime(ServletRequest req) {
        long currTime = 0;
        long timeLock = 0;

        currTime = new Date().getTime();

        Date tlDate = GetFormatToDate(TIME_LOCK);

        if(tlDate != null) {
            timeLock = GetFormatToDate(TIME_LOCK).getTime();

            // Returns true, meaning expired, once the current time reaches the lock; the lock
            // instant itself already counts as expired.
            if(currTime >= timeLock) {
                return true;
            }else {
                return false;
            }
        }

        // Reached only when the constant fails to parse; the trial then counts as expired, and
        // doFilter refuses the request.
        LOG.warn("Do not parse time check!");

        return true; //if not parsed, we will return true, to be safe
    }
}
