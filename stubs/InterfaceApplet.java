/*
 * Stand-in for the page's interface applet (RPInterface, and RPLevel for setLevel):
 * prints each call it gets as "RPInterface: name(args)".
 */
import java.applet.Applet;

public class InterfaceApplet extends Applet {

	private void show(String name, String args) {
		System.out.println("RPInterface: " + name + "(" + args + ")");
	}

	public void setStatus_RP(String status, String text) {
		show("setStatus_RP", status + ", " + text);
	}

	public void report_RP(String status, String text) {
		show("report_RP", status + ", " + text);
	}

	public void setTimer_RP(String time) {
		show("setTimer_RP", time);
	}

	public void confirmRecord(String status, String text) {
		show("confirmRecord", status + ", " + text);
	}

	public void confirmOpen(String status, String text) {
		show("confirmOpen", status + ", " + text);
	}

	public void setFilename(String name) {
		show("setFilename", name);
	}

	public void addName(String name) {
		show("addName", name);
	}

	public void setRecordLevel(String level) {
		show("setRecordLevel", level);
	}

	public void setLevel(Integer level) {
		show("setLevel", String.valueOf(level));
	}
}
