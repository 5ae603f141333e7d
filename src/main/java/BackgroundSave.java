// Simple timer thread that calls history() about once a minute
public class BackgroundSave extends Thread
{
	Notepad	frame;
	private boolean stopnow=false;
	
	public void init(Notepad _frame)
	{
		frame=_frame;
	}

	public void run()
	{
		stopnow=false;
		while (stopnow==false) {
			frame.history();
			try {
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
