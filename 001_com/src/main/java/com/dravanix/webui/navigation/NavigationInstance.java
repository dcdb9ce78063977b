/*
 * The navigation state of one request: the selected entry and the bread crumb, the path of
 * entries from the root down to the selected one.
 */
package com.dravanix.webui.navigation;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class NavigationInstance {

    private final NavigationEntry selectedEntry;
    private final List<NavigationEntry> breadCrumb;
}
