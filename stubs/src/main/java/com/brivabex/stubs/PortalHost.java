// A stand-in of the portal host, not the portal: it runs this module's bundle so that its entries can be seen.
package com.brivabex.stubs;

import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.product.navigation.control.menu.ProductNavigationControlMenuEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * A stand-in of the portal host, not the portal. It loads the module's bundle in an OSGi framework
 * with Declarative Services, answers for the portal's PortletLocalService with the admin portlets
 * that it has deployed, and serves one page on which it draws the control menu from the
 * ProductNavigationControlMenuEntry services, as the portal's control menu does.
 *
 * Settings (system properties): host.port (8080), host.plid (20), host.scopeGroupId (20121),
 * host.companyId (20097), host.companyGroupId (20119), host.bundle (the module's jar) and
 * host.bundles (the folder of the Declarative Services bundles).
 */
public class PortalHost {

    private static final String CATEGORY_KEY = "product.navigation.control.menu.category.key";
    private static final String ENTRY_ORDER = "product.navigation.control.menu.entry.order";
    private static final List<String> CATEGORIES = List.of("sites", "tools", "user");

    private static final Set<String> DEPLOYED_PORTLETS = Set.of(
        "com_liferay_site_admin_web_portlet_SiteAdminPortlet",
        "com_liferay_layout_admin_web_portlet_GroupPagesPortlet",
        "com_liferay_users_admin_web_portlet_UsersAdminPortlet",
        "com_liferay_journal_web_portlet_JournalPortlet",
        "com_liferay_configuration_admin_web_portlet_SystemSettingsPortlet");

    private static final long PLID = Long.getLong("host.plid", 20);
    private static final long SCOPE_GROUP_ID = Long.getLong("host.scopeGroupId", 20121);
    private static final long COMPANY_ID = Long.getLong("host.companyId", 20097);
    private static final long COMPANY_GROUP_ID = Long.getLong("host.companyGroupId", 20119);

    public static void main(String[] args) throws Exception {
        Felix framework = new Felix(Map.of(
            Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("portal-host").toString(),
            Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",",
                "com.liferay.portal.kernel.exception", "com.liferay.portal.kernel.model",
                "com.liferay.portal.kernel.service", "com.liferay.portal.kernel.theme",
                "com.liferay.product.navigation.control.menu", "javax.servlet", "javax.servlet.http")));
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : new File(System.getProperty("host.bundles")).listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        bundles.add(context.installBundle(new File(System.getProperty("host.bundle")).toURI().toString()));
        for (Bundle bundle : bundles) {
            bundle.start();
        }

        PortletLocalServiceUtil.setService(proxy(PortletLocalService.class, Map.of("getPortletById", arguments -> {
            Object portletId = arguments[arguments.length - 1];
            return DEPLOYED_PORTLETS.contains(portletId)
                ? proxy(Portlet.class, Map.of("getPortletId", none -> portletId)) : null;
        })));

        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("host.port", 8080)));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay(request));
                    drawPage(context, request, response);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }), "/");
        server.setHandler(handler);
        server.start();
        server.join();
    }

    // The ThemeDisplay that the portal puts on each request, from the request and the settings.
    private static ThemeDisplay themeDisplay(HttpServletRequest request) throws Exception {
        ThemeDisplay themeDisplay = new ThemeDisplay();
        // Only getCompanyId and getGroupId are answered. Every other Company method throws
        // UnsupportedOperationException, unlike the portal's Company model.
        themeDisplay.setCompany(proxy(Company.class, Map.of(
            "getCompanyId", arguments -> COMPANY_ID, "getGroupId", arguments -> COMPANY_GROUP_ID)));
        String portalURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        themeDisplay.setPortalURL(portalURL);
        themeDisplay.setPlid(PLID);
        themeDisplay.setScopeGroupId(SCOPE_GROUP_ID);
        themeDisplay.setURLControlPanel(portalURL + "/group/control_panel");
        return themeDisplay;
    }

    // A list per category, its shown entries in ascending order; an entry that writes no body gets
    // the default item.
    private static void drawPage(BundleContext context, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>\n<html><head><title>Control menu</title></head><body>");
        for (String category : CATEGORIES) {
            out.println("<ul class=\"control-menu-nav\" data-category=\"" + category + "\">");
            List<ServiceReference<ProductNavigationControlMenuEntry>> references = new ArrayList<>(
                context.getServiceReferences(ProductNavigationControlMenuEntry.class,
                    "(" + CATEGORY_KEY + "=" + category + ")"));
            references.sort(Comparator.comparingInt(reference -> (Integer) reference.getProperty(ENTRY_ORDER)));
            for (ServiceReference<ProductNavigationControlMenuEntry> reference : references) {
                ProductNavigationControlMenuEntry entry = context.getService(reference);
                if (!entry.isShow(request) || entry.includeBody(request, response)) {
                    continue;
                }
                String label = entry.getLabel(request.getLocale());
                out.print("<li class=\"control-menu-nav-item\"><a class=\"" + entry.getLinkCssClass(request)
                    + "\" href=\"" + entry.getURL(request) + "\" title=\"" + label + "\"");
                entry.getData(request).forEach((key, value) -> out.print(" data-" + key + "=\"" + value + "\""));
                out.print(">");
                if (!entry.includeIcon(request, response)) {
                    out.print("<span class=\"lexicon-icon lexicon-icon-" + entry.getIcon(request) + "\"></span>");
                }
                out.println(" " + label + "</a></li>");
            }
            out.println("</ul>");
        }
        out.println("</body></html>");
    }

    // A proxy of the portal's interface that answers the named methods only.
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(method.getName());
            }
            return answer.apply(arguments);
        }));
    }
}
