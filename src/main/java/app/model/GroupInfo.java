package app.model;

/** A group in the viewer's group list. */
public final class GroupInfo {
	public String name;
}
