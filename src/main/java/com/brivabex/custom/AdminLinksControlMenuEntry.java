/*
 * Adds an "Admin Links" entry to the user category of the portal's control menu, whose body is an
 * HTML template filled with links into administration screens. On each render, includeBody loads
 * admin-links.html and looks up, by id in the current company, the portlets for site, page, user,
 * content and system settings administration. It swaps each template placeholder for a list item
 * pointing at that portlet in the control panel. The entry's own URL leads nowhere, so what the
 * user sees comes from the written body, and no state is kept between calls.
 */
package com.brivabex.custom;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.product.navigation.control.menu.ProductNavigationControlMenuEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Registered as a control menu entry in the user category with order 0, which puts it ahead of the
 * notifications entry at order 1; immediate activation creates the instance without waiting for a
 * first lookup.
 */
@Component(
    immediate = true,
    property = {"product.navigation.control.menu.category.key=user", "product.navigation.control.menu.entry.order:Integer=0"},
    service = ProductNavigationControlMenuEntry.class
)
public class AdminLinksControlMenuEntry implements ProductNavigationControlMenuEntry {

    @Override
    public String getLabel(Locale locale) {
        return "Admin Links";
    }

    @Override
    public String getMarkupView(HttpServletRequest request) {
        return "";
    }

    @Override
    public String getURL(HttpServletRequest request) {
        // A script URL that does nothing keeps a click on the current page; the links themselves
        // come from the body that includeBody writes.
        return "javascript:void(0);";
    }

    @Override
    public String getLinkCssClass(HttpServletRequest httpServletRequest) {
        return "control-menu-nav-link";
    }

    @Override
    public boolean includeBody(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The theme display supplies the company id, portal URL, page plid and scope group that
        // every link below is built from.
        ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
        // The template is found through this class's own class loader, so it must be packaged
        // among the bundle's root resources; try-with-resources closes the stream once the markup
        // is written.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("admin-links.html")) {
            // When the resource is missing nothing is written, yet the method still returns true.
            if (is != null) {
                String html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                
                // 1. Sites Administration (Site Admin)
                Portlet sitesPortlet = PortletLocalServiceUtil.getPortletById(
                    themeDisplay.getCompanyId(), "com_liferay_site_admin_web_portlet_SiteAdminPortlet");
                // Example: with plid 20 and scope group 30, the query becomes
                // ?refererPlid=20&doAsGroupId=30&controlPanelCategory=current_site.sites&p_p_id=
                // plus the looked-up portlet's id, appended to the portal URL and
                // /group/control_panel.
                String sitesUrl = themeDisplay.getPortalURL() + "/group/control_panel"
                    + "?refererPlid=" + themeDisplay.getPlid()
                    + "&doAsGroupId=" + themeDisplay.getScopeGroupId()
                    + "&controlPanelCategory=current_site.sites"
                    + "&p_p_id=" + sitesPortlet.getPortletId();
                // String.replace swaps every occurrence of the placeholder, and a template without
                // it is left unchanged; the &gt; entity shows a leading ">" before each label.
                html = html.replace("{{sitesAdminLink}}", "<li><a href=\"" + sitesUrl + "\">&gt; Sites Administration</a></li>");

                // 2. Pages
                Portlet pagesPortlet = PortletLocalServiceUtil.getPortletById(
                    themeDisplay.getCompanyId(), "com_liferay_layout_admin_web_portlet_GroupPagesPortlet");
                // This URL has the same shape as the sites URL and differs in controlPanelCategory
                // and the portlet id.
                String pagesUrl = themeDisplay.getPortalURL() + "/group/control_panel"
                    + "?refererPlid=" + themeDisplay.getPlid()
                    + "&doAsGroupId=" + themeDisplay.getScopeGroupId()
                    + "&controlPanelCategory=current_site.pages"
                    + "&p_p_id=" + pagesPortlet.getPortletId();
                html = html.replace("{{pagesLink}}", "<li><a href=\"" + pagesUrl + "\">&gt; Pages</a></li>");
                
                // 3. Users (Users Admin)
                Portlet usersPortlet = PortletLocalServiceUtil.getPortletById(
                    themeDisplay.getCompanyId(), "com_liferay_users_admin_web_portlet_UsersAdminPortlet");
                String usersUrl = themeDisplay.getPortalURL() + "/group/control_panel"
                    + "?refererPlid=" + themeDisplay.getPlid()
                    + "&doAsGroupId=" + themeDisplay.getScopeGroupId()
                    + "&controlPanelCategory=current_site.users"
                    + "&p_p_id=" + usersPortlet.getPortletId();
                html = html.replace("{{usersLink}}", "<li><a href=\"" + usersUrl + "\">&gt; Users</a></li>");
                
                // 4. Content (Journal)
                Portlet contentPortlet = PortletLocalServiceUtil.getPortletById(
                    themeDisplay.getCompanyId(), "com_liferay_journal_web_portlet_JournalPortlet");
                String contentUrl = themeDisplay.getPortalURL() + "/group/control_panel"
                    + "?refererPlid=" + themeDisplay.getPlid()
                    + "&doAsGroupId=" + themeDisplay.getScopeGroupId()
                    + "&controlPanelCategory=current_site.content"
                    + "&p_p_id=" + contentPortlet.getPortletId();
                html = html.replace("{{contentLink}}", "<li><a href=\"" + contentUrl + "\">&gt; Content</a></li>");

                // 5. Control Panel
                html = html.replace("{{controlPanelLink}}", "<li><a href=\"" + themeDisplay.getURLControlPanel() + "\">&gt; Control Panel</a></li>");
                
                // 6. Configurations (System Settings)
                Portlet configPortlet = PortletLocalServiceUtil.getPortletById(
                    themeDisplay.getCompanyId(), "com_liferay_configuration_admin_web_portlet_SystemSettingsPortlet");
                String configUrl = themeDisplay.getPortalURL() + "/group/control_panel"
                    + "?refererPlid=" + themeDisplay.getPlid()
                    + "&doAsGroupId=" + themeDisplay.getScopeGroupId()
                    + "&controlPanelCategory=current_site.configuration"
                    + "&p_p_id=" + configPortlet.getPortletId();
                // Unlike the other placeholders, this one has no Link suffix, so the template must
                // use exactly {{configurations}} for the settings item to appear.
                html = html.replace("{{configurations}}", "<li><a href=\"" + configUrl + "\">&gt; Configurations</a></li>");
                
                // All replacements finish before anything is written, so the response only ever
                // receives completed markup.
                response.getWriter().println(html);
            }
        }
        return true;
    }

    @Override
    public boolean includeIcon(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    @Override
    public boolean isPanelStateOpen(HttpServletRequest request, String key) {
        return false;
    }

    @Override
    public boolean isShow(HttpServletRequest request) throws PortalException {
        // This code puts no condition on display, so the entry is offered on every request.
        return true;
    }

    @Override
    public boolean isUseDialog() {
        return false;
    }

    @Override
    public void setPanelState(HttpServletRequest request, String key, String panelState) {}

    @Override
    public Map<String, Object> getData(HttpServletRequest request) {
        // Map.of gives an unmodifiable map with the single data attribute qa-id set to
        // admin_links.
        return Map.of("qa-id", "admin_links");
    }

    @Override
    public String getIcon(HttpServletRequest request) {
        return "user-plus";
    }

    @Override
    public String getIconCssClass(HttpServletRequest request) {
         return ""; 
    }

    @Override
    public String getKey() {
        // The key admin-links names this entry; isPanelStateOpen and setPanelState ignore whatever
        // key they are given.
        return "admin-links";
    }
}
