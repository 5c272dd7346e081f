package com.garrobex.mobile.aim.ui;

/**
 * Implemented by screens that react to horizontal flings; only the direction is passed, not
 * velocity.
 */
public interface OnHorizontalFlingListener {
  /**
   * Called when a horizontal fling is detected.
   * @param isLeft The direction of the fling
   */
	public void onHorizontalFling(boolean isLeft); 
}
