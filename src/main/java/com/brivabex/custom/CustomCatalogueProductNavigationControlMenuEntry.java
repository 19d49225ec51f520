/*
 * Adds a "Catalogue" link to the tools category of the control menu, sending the user to the data
 * catalogue page under the portal's /group/next path. Only getURL reads the request; every other
 * method returns a fixed value, and nothing is stored between calls.
 */
package com.brivabex.custom;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.product.navigation.control.menu.ProductNavigationControlMenuEntry;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Order 0 in the tools category is the same value the workspace entry uses; the dashboard,
 * messages and search entries follow at 1, 2 and 3.
 */
@Component(
    immediate = true,
    property = {"product.navigation.control.menu.category.key=tools", "product.navigation.control.menu.entry.order:Integer=0"},
    service = ProductNavigationControlMenuEntry.class
)
public class CustomCatalogueProductNavigationControlMenuEntry implements ProductNavigationControlMenuEntry {

    @Override
    public String getLabel(Locale locale) {
        return "Catalogue";
    }

    @Override
    public String getLinkCssClass(HttpServletRequest httpServletRequest) {
        return "";
    }

    @Override
    public String getMarkupView(HttpServletRequest httpServletRequest) {
        return "";
    }

    @Override
    public String getURL(HttpServletRequest httpServletRequest) {
    	// The portal URL comes from the request's theme display, so for a portal URL P the link is
    	// P/group/next/data-catalogue.
    	ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
        return themeDisplay.getPortalURL() + "/group/next/data-catalogue";
    }

    @Override
    public boolean includeBody(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws IOException {

        // No body markup is written, so the entry stays a plain link.
        return false;
    }

    @Override
    public boolean includeIcon(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws IOException {

        // No icon markup is written here either.
        return false;
    }

    @Override
    public boolean isPanelStateOpen(HttpServletRequest httpServletRequest, String key) {
        return false;
    }

    @Override
    public boolean isShow(HttpServletRequest httpServletRequest) throws PortalException {
        // Nothing restricts who sees the entry.
        return true;
    }

    @Override
    public boolean isUseDialog() {
        return false;
    }

    @Override
    public void setPanelState(HttpServletRequest httpServletRequest, String key, String panelState) {
        // NOOP
    }

	@Override
	public Map<String, Object> getData(HttpServletRequest httpServletRequest) {
		return Map.of();
	}

	@Override
	public String getIcon(HttpServletRequest request) {
		return "book";
	}

	@Override
	public String getIconCssClass(HttpServletRequest httpServletRequest) {
		return "";
	}

	@Override
	public String getKey() {
		return "";
	}
}
