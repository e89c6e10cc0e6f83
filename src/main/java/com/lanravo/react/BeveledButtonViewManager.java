/*
 * Registers a React Native view manager named SKZReactBeveledButton that creates plain
 * ReactViewGroup containers and adds no props or drawing of its own.
 */
package com.lanravo.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.view.ReactViewGroup;

public class BeveledButtonViewManager extends ViewGroupManager<ReactViewGroup> {
	@Override
	public String getName() {
		return "SKZReactBeveledButton";
	}

	@Override
	public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
		return new ReactViewGroup(reactContext);
	}
}
