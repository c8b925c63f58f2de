package callbacks;

/**
 * Lifecycle callbacks: start, stop, pause, resume and destroy notifications.
 */
public interface Listener {
	
	void onStart();
	
	void onStop();
	
	void onPause();
	
	void onResume();
	
	void onDestroy();

}
