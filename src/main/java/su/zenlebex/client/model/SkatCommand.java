/*
 * Holds one parsed server packet, unchanged after construction, and moves it between processes as
 * a Parcel. Callers test the packet type with isCommand and, for ERR, split the arguments into a
 * code and the rest with getError. writeToParcel and CREATOR must write and read the same three
 * values in the same order.
 */
package su.zenlebex.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet from the dispatch server: its command name, its arguments and, for a reply to a
 * numbered request, the request's number. An ERR packet also carries its error: the code, and
 * the parameters after it (the text, ...) that reply callbacks take.
 */
public class SkatCommand implements Parcelable {

	public static class Error {
		public final String code;
		public final List<String> message;

		public Error(String code, List<String> message) {
			this.code = code;
			this.message = message;
		}
	}

	private final String name;
	private final String requestId;
	private final List<String> args;

	public SkatCommand(String name, String requestId, List<String> args) {
		this.name = name;
		this.requestId = requestId;
		this.args = args;
	}

	public boolean isCommand(String command) {
		// Exact, case-sensitive match on the command name.
		return name.equals(command);
	}

	public List<String> getArgs() {
		return args;
	}

	public String getRequestId() {
		return requestId;
	}

	/** The error of an ERR packet, null for any other command. */
	public Error getError() {
		if (!isCommand("ERR")) {
			return null;
		}
		// For args ["E12", "text", "x"] the code is "E12" and the message is ["text", "x"], a
		// subList view backed by args, not a copy. With no args the code is null and the message
		// is args itself, empty.
		return new Error(args.isEmpty() ? null : args.get(0), args.isEmpty() ? args : args.subList(1, args.size()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(requestId);
		dest.writeStringList(args);
	}

	public static final Creator<SkatCommand> CREATOR = new Creator<SkatCommand>() {
		@Override
		public SkatCommand createFromParcel(Parcel in) {
			String name = in.readString();
			String requestId = in.readString();
			// readStringList fills a list the caller supplies, so one is created first; the read
			// order name, requestId, args mirrors writeToParcel.
			List<String> args = new ArrayList<>();
			in.readStringList(args);
			return new SkatCommand(name, requestId, args);
		}

		@Override
		public SkatCommand[] newArray(int size) {
			return new SkatCommand[size];
		}
	};
}
