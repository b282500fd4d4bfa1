// Stand-in for the maker's RPC transport auto-configuration (boot ext, not served by any registry):
// registers RemoteServiceHandlerMapping in a servlet web application.
package cn.com.duibaboot.ext.autoconfigure.rpc;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class RemoteServiceAutoConfiguration {

    @Bean
    public RemoteServiceHandlerMapping remoteServiceHandlerMapping() {
        RemoteServiceHandlerMapping mapping = new RemoteServiceHandlerMapping();
        // Before the @RequestMapping handlers, so these paths are served here.
        mapping.setOrder(-1);
        return mapping;
    }
}
