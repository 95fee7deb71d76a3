package net.renretix.fdtodolist.task.data;

/**
 * How the task screen was opened: New builds a task in memory and saves it at the end, View shows
 * a stored task and writes each change at once. The mode travels between screens as getMode().
 */
public enum TkEmOpenMode {
	New(0), View(1);

	private final int mode;

	private TkEmOpenMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The constant of enumClass whose getMode() is mode, or null when none has it.
	 */
	public static <T extends Enum<T>> T getMyEnum(Class<T> enumClass, int mode) {
		for (T item : enumClass.getEnumConstants()) {
			if (item instanceof TkEmOpenMode && ((TkEmOpenMode) item).getMode() == mode) {
				return item;
			}
		}
		return null;
	}
}
