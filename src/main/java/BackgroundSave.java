// Simple timer thread that calls history() about once a minute
public class BackgroundSave extends Thread
{
	Notepad	notepad;
	private boolean stopnow=false;
	
	public void init(Notepad _notepad)
	{
		notepad=_notepad;
	}

	public void run()
	{
		stopnow=false;
		while (stopnow==false) {
			notepad.history();
			try {
				// Sleep in one second steps so stopsave() takes effect within a second instead of
				// a minute.
				for (int i=0;i<60;i++) {
					Thread.sleep(1000);
					if (stopnow)
						break;
				}
			} catch (InterruptedException exc) {}
		}
	}

	public void stopsave()
	{
		stopnow=true;
	}
}
