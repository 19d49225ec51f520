/*
 * Checks the control menu entries against a mocked request whose ThemeDisplay holds a fixed portal
 * URL, plid, scope group and control panel URL. The response's writer feeds a StringWriter. Link
 * entries are built by name through reflection and checked for URL, icon and an empty body. The
 * notification, search and admin-links entries are checked by the HTML they write. setUp saves the
 * static PortletLocalService and tearDown puts it back, so the mock that the admin test installs
 * does not reach other tests. The last test reads the Declarative Services XML under
 * target/classes/OSGI-INF, so the build must generate those files before it runs.
 */
package com.brivabex.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.liferay.configuration.admin.constants.ConfigurationAdminPortletKeys;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.product.navigation.control.menu.ProductNavigationControlMenuEntry;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calls the entries as the portal does: on a request that carries a ThemeDisplay under
 * WebKeys.THEME_DISPLAY, writing to the response's writer.
 */
class ControlMenuEntriesTest {

    /**
     * Every expected absolute URL below is built from this value, including the control panel URL
     * that setUp puts on the ThemeDisplay.
     */
    private static final String PORTAL_URL = "http://portal.test:8080";

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    /**
     * Collects all that the entries write through response.getWriter().
     */
    private final StringWriter body = new StringWriter();
    private PortletLocalService previousService;

    @BeforeEach
    void setUp() throws Exception {
        // The company ID 10155 is the value that the last verify in the admin test expects for the
        // Journal lookup. It differs from the group ID 10180, so a lookup made with the group ID
        // would fail that check.
        Company company = mock(Company.class);
        when(company.getCompanyId()).thenReturn(10155L);
        when(company.getGroupId()).thenReturn(10180L);
        ThemeDisplay themeDisplay = new ThemeDisplay();
        themeDisplay.setCompany(company);
        themeDisplay.setPortalURL(PORTAL_URL);
        // The plid 20 and scope group 33 come back in the admin link as
        // refererPlid=20&doAsGroupId=33.
        themeDisplay.setPlid(20);
        themeDisplay.setScopeGroupId(33);
        themeDisplay.setURLControlPanel(PORTAL_URL + "/group/control_panel");
        when(request.getAttribute(WebKeys.THEME_DISPLAY)).thenReturn(themeDisplay);
        // Each call gets a new PrintWriter, but all of them write into the same body.
        when(response.getWriter()).thenReturn(new PrintWriter(body, true));
        // Saved before any test swaps the static service, so tearDown can restore it.
        previousService = PortletLocalServiceUtil.getService();
    }

    @AfterEach
    void tearDown() {
        PortletLocalServiceUtil.setService(previousService);
    }

    @ParameterizedTest
    @CsvSource({
        "CustomWorkspaceProductNavigationControlMenuEntry, /group/next/workspace, folder",
        "CustomCatalogueProductNavigationControlMenuEntry, /group/next/data-catalogue, book",
        "CustomDashboardProductNavigationControlMenuEntry, /group/next/home, sites",
        "CustomMessagesProductNavigationControlMenuEntry, /group/next/messages, envelope-closed"
    })
    void linkEntriesPointIntoTheGroupAndLeaveTheBodyToThePortal(String name, String path, String icon)
        throws Exception {

        // Loads the class named in the CSV row from this package and needs a no-argument
        // constructor.
        ProductNavigationControlMenuEntry entry = (ProductNavigationControlMenuEntry)
            Class.forName("com.brivabex.custom." + name).getDeclaredConstructor().newInstance();
        assertEquals(PORTAL_URL + path, entry.getURL(request));
        assertEquals(icon, entry.getIcon(request));
        // false tells the portal to draw its default item; the verify confirms that the entry did
        // not even fetch the writer.
        assertFalse(entry.includeBody(request, response));
        verify(response, never()).getWriter();
    }

    @Test
    void notificationsLinksIntoTheGroupAndWritesItsView() throws Exception {
        CustomNotificationControlMenuEntry entry = new CustomNotificationControlMenuEntry();
        assertEquals(PORTAL_URL + "/group/next/notifications", entry.getURL(request));
        assertTrue(entry.includeBody(request, response));
        // The written href is the relative path, while getURL prefixes PORTAL_URL.
        assertTrue(body.toString().contains("href=\"/group/next/notifications\""));
        assertTrue(body.toString().contains("lexicon-icon-bell-on"));
    }

    @Test
    void searchWritesItsForm() throws Exception {
        assertTrue(new CustomSearchProductNavigationControlMenuEntry().includeBody(request, response));
        assertTrue(body.toString().contains("action=\"/group/next/search\""));
        assertTrue(body.toString().contains("name=\"q\""));
    }

    @Test
    void adminLinksFillsEveryPlaceholderFromTheThemeDisplayAndThePortlets() throws Exception {
        PortletLocalService service = mock(PortletLocalService.class);
        // Each call builds a fresh Portlet whose ID is "deployed_" plus the requested portlet ID
        // (argument 1). The assertions then pass only if each link uses the ID that the service
        // resolved, not the raw key.
        when(service.getPortletById(anyLong(), anyString())).thenAnswer(invocation -> {
            Portlet portlet = mock(Portlet.class);
            when(portlet.getPortletId()).thenReturn("deployed_" + invocation.getArgument(1));
            return portlet;
        });
        // The swap is static and global, and tearDown undoes it.
        PortletLocalServiceUtil.setService(service);

        assertTrue(new AdminLinksControlMenuEntry().includeBody(request, response));

        String html = body.toString();
        // Trace: control panel URL + "?refererPlid=" 20 (plid) + "&doAsGroupId=" 33 (scope group)
        // + category + the resolved Site Admin ID.
        assertTrue(html.contains("href=\"" + PORTAL_URL + "/group/control_panel?refererPlid=20&doAsGroupId=33"
            + "&controlPanelCategory=current_site.sites"
            + "&p_p_id=deployed_" + PortletKeys.SITE_ADMIN + "\""));
        assertTrue(html.contains("current_site.pages&p_p_id=deployed_" + PortletKeys.GROUP_PAGES + "\""));
        assertTrue(html.contains("&p_p_id=deployed_" + ConfigurationAdminPortletKeys.SYSTEM_SETTINGS + "\""));
        assertTrue(html.contains("<a href=\"" + PORTAL_URL + "/group/control_panel\">&gt; Control Panel</a>"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one is exactly the
        // count of "<li><a " items, here six.
        assertEquals(6, html.split("<li><a ", -1).length - 1);
        // No template placeholder may be left unfilled.
        assertFalse(html.contains("{{"));
        verify(service).getPortletById(10155L, "com_liferay_journal_web_portlet_JournalPortlet");
    }

    @Test
    void eachComponentIsRegisteredInItsCategoryAtItsOrder() throws Exception {
        Map<String, String> expected = Map.of(
            "AdminLinksControlMenuEntry", "user 0",
            "CustomNotificationControlMenuEntry", "user 1",
            "CustomWorkspaceProductNavigationControlMenuEntry", "tools 0",
            "CustomCatalogueProductNavigationControlMenuEntry", "tools 0",
            "CustomDashboardProductNavigationControlMenuEntry", "tools 1",
            "CustomMessagesProductNavigationControlMenuEntry", "tools 2",
            "CustomSearchProductNavigationControlMenuEntry", "tools 3");
        Map<String, String> registered = new TreeMap<>();
        // If the folder does not exist, listFiles returns null and the loop throws
        // NullPointerException.
        for (File file : new File("target/classes/OSGI-INF").listFiles()) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            Map<String, String> properties = new TreeMap<>();
            NodeList nodes = document.getElementsByTagName("property");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element property = (Element) nodes.item(i);
                // A repeated property name keeps the last value.
                properties.put(property.getAttribute("name"), property.getAttribute("value"));
            }
            // Takes the first implementation element and strips the package, so the keys match the
            // simple names in expected.
            String name = ((Element) document.getElementsByTagName("implementation").item(0))
                .getAttribute("class").replace("com.brivabex.custom.", "");
            // A missing property shows up as the text "null", as in "tools null", and fails the
            // comparison.
            registered.put(name, properties.get("product.navigation.control.menu.category.key") + " "
                + properties.get("product.navigation.control.menu.entry.order"));
        }
        // Equality needs an exact match both ways: every component file must be expected and every
        // expected class must have a file. Workspace and Catalogue both sit at tools 0.
        assertEquals(expected, registered);
    }
}
