/**
 * Holds one archive entry's name, size, header offset, date and time.
 */
public class TarDescription {
	String name;
	long bytes;
	int pos;
	String date;
	String time;
}
