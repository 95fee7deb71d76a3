package net.renretix.fdtodolist.task.data;

/**
 * The task screen's properties and actions. A bar carries its constant as view tag so one click
 * listener can tell them apart, and getVal() is the request code of the editor it opens.
 */
public enum TkEmProperty {
	Default(0), TimeBar(1), AlertBar(2), ProjectBar(3), TagBar(4), PositionBar(5), WeightBar(6),
	MemberBar(7), RemarkBar(8), ReviewBar(9), AddSubTask(10), AddComment(11), ViewComment(12),
	ViewPosition(13), ViewMember(14);

	private final int val;

	private TkEmProperty(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
