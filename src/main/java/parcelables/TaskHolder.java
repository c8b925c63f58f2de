package parcelables;

import tasks.Task;

/**
 * Allows access to an {@link Task} to extract the value.
 * 
 */
public interface TaskHolder {
	
	/**
	 * Accesses the {@link Task}.
	 * @return the {@link Task} instance.
	 */
	Task getTask();

}
