package net.renretix.fdtodolist.listener;

/**
 * Horizontal swipe on one list item, as a list's touch listener reports it. disX is the swipe
 * distance, positive to the right.
 */
public interface ListSwipeListener {

	/** The swipe has just begun. */
	public void onPrepare(float disX);

	/** Still short of the trigger distance. */
	public void onShowSwipeTip(float disX);

	/** Past the trigger distance. */
	public void onSwipeTrigger(float disX);

	/** Released past the trigger distance on the item at this list position. */
	public void onStartAction(float disX, int position);

	/** Released short of the trigger distance. */
	public void onCancel(float disX);

	/** The item has gone back to its place. */
	public void onFinished(float disX);

	/** The item at this list position was swiped out of the list. */
	public void onDismiss(int position);
}
