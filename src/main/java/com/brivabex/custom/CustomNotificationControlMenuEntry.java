/*
 * Adds a "Notifications" entry to the user category of the control menu, ordered after the admin
 * links entry. Its link leads to the notifications page under the portal's /group/next path, and
 * includeBody also writes the markup from custom-notification.html into the response. Nothing is
 * cached, so each render reads the resource again.
 */
package com.brivabex.custom;

import com.liferay.portal.kernel.exception.PortalException;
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
 * Order 1 in the user category follows the admin links entry, which uses order 0.
 */
@Component(
    immediate = true,
    property = {
        "product.navigation.control.menu.category.key=user",
        "product.navigation.control.menu.entry.order:Integer=1"
    },
    service = ProductNavigationControlMenuEntry.class
)
public class CustomNotificationControlMenuEntry implements ProductNavigationControlMenuEntry {

    @Override
    public String getLabel(Locale locale) {
        return "Notifications";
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
        // A portal URL P from the theme display gives the link P/group/next/notifications.
        ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
        return themeDisplay.getPortalURL() + "/group/next/notifications";
    }

    @Override
    public boolean includeBody(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The template is found through this class's class loader, so it must sit among the
        // bundle's root resources.
        try (InputStream is =
                getClass().getClassLoader().getResourceAsStream(
                    "custom-notification.html")) {

            // When the resource is absent nothing is written, but the method still returns true.
            if (is != null) {
                // The whole file is read at once and decoded as UTF-8 before it is written.
                String html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                response.getWriter().println(html);
            }
            // The return sits inside the try block, so the stream is closed after the result is
            // fixed and before the method exits.
            return true;
        }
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
        // Nothing restricts display of the entry.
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
		return "bell-on";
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
