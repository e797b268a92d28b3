// Stand-in for CXF's CDI integration (org.apache.cxf:cxf-integration-cdi, not served by any
// registry here): a CXF servlet that, when initialised, publishes every CDI bean whose class is
// annotated with @Path (resources) or @Provider (providers) as one JAX-RS server at "/" on this
// servlet's bus, together with Jackson's JSON provider.
package org.apache.cxf.cdi;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.servlet.ServletConfig;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.common.util.ClassUnwrapper;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

public class CXFCdiServlet extends CXFNonSpringServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void loadBus(ServletConfig servletConfig) {
        super.loadBus(servletConfig);

        BeanManager beanManager = CDI.current().getBeanManager();
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(getBus());
        factory.setAddress("/");
        // The instances handed to CXF are CDI client proxies (subclasses of the bean classes); CXF reads
        // the type arguments of providers (e.g. the exception type of an ExceptionMapper) from the real
        // class it gets through this unwrapper.
        getBus().setProperty(ClassUnwrapper.class.getName(), new CdiProxyUnwrapper());

        List<Class<?>> resourceClasses = new ArrayList<>();
        List<Object> providers = new ArrayList<>();
        providers.add(new JacksonJsonProvider());

        for (Bean<?> bean : beanManager.getBeans(Object.class, Any.Literal.INSTANCE)) {
            Class<?> beanClass = bean.getBeanClass();
            // Producer beans name their declaring class as bean class; only managed beans, whose
            // types include their own class, are resources or providers themselves.
            if (!bean.getTypes().contains(beanClass)) {
                continue;
            }
            if (beanClass.isAnnotationPresent(Path.class)) {
                // CXF reads the @Path annotations from the bean class, not from the class of the
                // instance (which may be a CDI client proxy).
                resourceClasses.add(beanClass);
                factory.setResourceProvider(beanClass,
                        new SingletonResourceProvider(getReference(beanManager, bean)));
            } else if (beanClass.isAnnotationPresent(Provider.class)) {
                providers.add(getReference(beanManager, bean));
            }
        }

        factory.setResourceClasses(resourceClasses);
        factory.setProviders(providers);
        factory.create();
    }

    private static final class CdiProxyUnwrapper implements ClassUnwrapper {
        @Override
        public Class<?> getRealClass(Object o) {
            return getRealClassFromClass(o.getClass());
        }

        @Override
        public Class<?> getRealClassFromClass(Class<?> type) {
            return type.getName().contains("$Proxy$_$$_Weld") ? type.getSuperclass() : type;
        }
    }

    private static Object getReference(BeanManager beanManager, Bean<?> bean) {
        CreationalContext<?> creationalContext = beanManager.createCreationalContext(bean);
        return beanManager.getReference(bean, bean.getBeanClass(), creationalContext);
    }
}
