package lens24.ndk;

/**
 * Stand-in for the lens24 card scanner's recognition result (the scanner is a device camera SDK,
 * not served): what RecognitionStatusListener receives when a card has been read.
 */
public class RecognitionResult {
}
