/*
 * Adds a "Next Dev Gateway Dashboard" link to the tools category of the control menu, pointing at
 * the home page under the portal's /group/next path. Only getURL reads the request; the other
 * methods return fixed values and keep no state.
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
 * Order 1 in the tools category places it after the catalogue and workspace entries at order 0 and
 * before messages at 2.
 */
@Component(
    immediate = true,
    property = {"product.navigation.control.menu.category.key=tools", "product.navigation.control.menu.entry.order:Integer=1"},
    service = ProductNavigationControlMenuEntry.class
)
public class CustomDashboardProductNavigationControlMenuEntry implements ProductNavigationControlMenuEntry {

    @Override
    public String getLabel(Locale locale) {
        return "Next Dev Gateway Dashboard";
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
    	// The link is built from the theme display's portal URL, so a portal URL P gives
    	// P/group/next/home.
    	ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
        return themeDisplay.getPortalURL() + "/group/next/home";
    }

    @Override
    public boolean includeBody(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws IOException {

        // Returning false means no body markup is written, and the entry acts as a simple link.
        return false;
    }

    @Override
    public boolean includeIcon(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws IOException {

        // No icon markup is written by this entry.
        return false;
    }

    @Override
    public boolean isPanelStateOpen(HttpServletRequest httpServletRequest, String key) {
        return false;
    }

    @Override
    public boolean isShow(HttpServletRequest httpServletRequest) throws PortalException {
        // No condition limits display; the entry is offered on every request.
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
		return "sites";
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
