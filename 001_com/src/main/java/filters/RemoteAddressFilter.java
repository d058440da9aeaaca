package filters;

import com.lordedor.hwpsdkweb.control.ServerInfo;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Lets a request through only when its remote address is in the comma-separated admin list from
 * ServerInfo, or when the list holds "*". Any other request gets 403 Forbidden.
 */
public class RemoteAddressFilter implements Filter {
    // Stays empty, so every address is refused, when init cannot read the admin addresses.
    private String[] allowIps = new String[0];

    public RemoteAddressFilter(){

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            String adminIpsStr = ServerInfo.getInstance().getAdminIps();
            allowIps = adminIpsStr.split(",");
            for (int i=0; i<allowIps.length; i++){
                allowIps[i] = allowIps[i].trim();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        String ip = servletRequest.getRemoteAddr();
        boolean isAllow = false;
        for (int i=0; i<allowIps.length; i++){
            // Exact string comparison with getRemoteAddr; apart from the single entry "*", there
            // are no ranges or patterns.
            if (allowIps[i].equals(ip) || allowIps[i].equals("*")){
                isAllow = true;
                break;
            }
        }
        if (isAllow){
            filterChain.doFilter(servletRequest, servletResponse);
        }else {
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    public void destroy() {

    }
}
