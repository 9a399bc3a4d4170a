/*
 * Host contract for opening figures and toggling the FAB.
 */
package com.minodor.animatemefree.fragments;

import com.minodor.animatemefree.EventCallback;

public interface FragmentCallback {
	void onFigureOpened(EventCallback eventCallback);

	void showFAB();
	void hideFAB();
}
