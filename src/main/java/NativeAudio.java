// The native audio library's entry points; NativeLibLoader loads the library.
class NativeAudio {

	static int controlFlag;

	native int jGetDllVer();

	native void jStreamPlay(ByteBufferStream stream);
}
