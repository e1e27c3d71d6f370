/*
 * All the setup is done once in the constructor, so any list given this animator has it from its
 * first change onward.
 */
package app.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the in-app notification list: items fade in and out, changed items are
 * redrawn in place without a cross-fade.
 */
public class ListItemAnimator extends DefaultItemAnimator {
	public ListItemAnimator() {
		setSupportsChangeAnimations(false);
	}
}
