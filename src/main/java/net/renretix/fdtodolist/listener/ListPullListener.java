package net.renretix.fdtodolist.listener;

/**
 * Pull at either end of a list, as a list's touch listener reports it. disY is the pull distance:
 * positive when the head is pulled down (earlier items), negative when the foot is pulled up
 * (later items).
 */
public interface ListPullListener {

	/** The pull has just begun. */
	public void onPrepare(float disY);

	/** Still short of the trigger distance: show the "pull to load" tip. */
	public void onShowPullTip(float disY);

	/** Past the trigger distance: show the "release to load" tip. */
	public void onRefreshTrigger(float disY);

	/** Released past the trigger distance: load now. */
	public void onStartRefresh(float disY);

	/** Released short of the trigger distance. */
	public void onCancel(float disY);

	/** The loader has gone back. */
	public void onFinished(float disY);
}
