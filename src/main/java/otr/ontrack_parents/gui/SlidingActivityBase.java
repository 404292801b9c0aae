package otr.ontrack_parents.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Contract for activities that host a SlidingMenu. The three setBehindContentView overloads set
 * what the menu shows, and the other methods open, close or toggle it or control whether the
 * ActionBar slides with it.
 */
public interface SlidingActivityBase {

	/**
	 * Sets the behind view content.
	 * 
	 * @param resId
	 *            Resource ID of the content.
	 */
	public void setBehindContentView(int resId);

	/**
	 * Sets the behind view content.
	 * 
	 * @param view
	 *            The content view.
	 * @param layoutParams
	 *            Layout params for the view.
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Sets the behind view content.
	 * 
	 * @param view
	 *            The desired content to display.
	 */
	public void setBehindContentView(View view);

	/**
	 * Gets the sliding menu.
	 * 
	 * @return The sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Toggle the sliding menu. If it is open, it will be closed, and vice versa.
	 */
	public void toggle();

	/**
	 * Close the sliding menu.
	 */
	public void showContent();

	/**
	 * Open the sliding menu.
	 */
	public void showMenu();

	/**
	 * Open the sliding menu with the secondary (right) menu.
	 */
	public void showSecondaryMenu();

	/**
	 * Control whether the ActionBar slides along with the SlidingMenu, or remains locked in place.
	 * 
	 * @param slidingActionBarEnabled
	 *            true if the ActionBar should slide along with the SlidingMenu, false if it should remain locked in place.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
