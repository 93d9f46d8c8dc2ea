package es.selbetia.musepad;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
