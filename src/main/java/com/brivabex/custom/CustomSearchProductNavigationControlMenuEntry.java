/*
 * Adds a "Search" entry as the last item in the tools category of the control menu; its link goes
 * nowhere, and its body is the markup from custom-search.html written straight to the response.
 * getData tags the entry with a qa-id of custom_search and getKey names it custom-search, while
 * the other methods return fixed values and keep no state.
 */
package com.brivabex.custom;

import com.liferay.portal.kernel.exception.PortalException;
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
 * Order 3 in the tools category puts it after the catalogue, workspace, dashboard and messages
 * entries.
 */
@Component(
    immediate = true,
    property = {
        "product.navigation.control.menu.category.key=tools",
        "product.navigation.control.menu.entry.order:Integer=3"
    },
    service = ProductNavigationControlMenuEntry.class
)
public class CustomSearchProductNavigationControlMenuEntry implements ProductNavigationControlMenuEntry {

    @Override
    public String getLabel(Locale locale) {
        return "Search";
    }

    @Override
    public String getMarkupView(HttpServletRequest httpServletRequest) {
        return "";
    }

    @Override
    public String getURL(HttpServletRequest httpServletRequest) {
        // A script URL that does nothing keeps a click on the page, so the search markup from the
        // body is what the user works with.
        return "javascript:;";
    }

    @Override
    public String getLinkCssClass(HttpServletRequest httpServletRequest) {
        return "control-menu-nav-link";
    }

	@Override
	public boolean includeBody(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String html;
		// The template comes from this class's class loader, is read in full and decoded as UTF-8,
		// and the stream is closed before anything is written.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("custom-search.html")) {
		    html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}

		// Writing happens after the try block, so the resource is already released when the markup
		// goes out.
		response.getWriter().println(html);
		
		// The method returns true once the body has been written.
		return true;
	}

    @Override
    public boolean includeIcon(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    @Override
    public boolean isPanelStateOpen(HttpServletRequest httpServletRequest, String key) {
        return false;
    }

    @Override
    public boolean isShow(HttpServletRequest httpServletRequest) throws PortalException {
        // No condition limits display of the search entry.
        return true;
    }

    @Override
    public boolean isUseDialog() {
        return false;
    }

    @Override
    public void setPanelState(HttpServletRequest httpServletRequest, String key, String panelState) {}

    @Override
    public Map<String, Object> getData(HttpServletRequest request) {
        return Map.of("qa-id", "custom_search");
    }

    @Override
    public String getIcon(HttpServletRequest request) {
        return "search";
    }

    @Override
    public String getIconCssClass(HttpServletRequest httpServletRequest) {
        return "";
    }

    @Override
    public String getKey() {
        return "custom-search";
    }
}
