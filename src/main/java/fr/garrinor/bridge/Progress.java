/*
 * Stateless helpers for a transfer: the caller passes back the previous result of decide() as
 * state.
 */
package fr.garrinor.bridge;

final class Progress {
	static final int CONTINUE = 1, WAIT = 2, DONE = 3, ERROR = 4;

	// Next step of the transfer from the current state and the written / sent / total byte counts
	static int decide(int state, int written, int sent, int total) {
		// The counts must satisfy 0 ≤ written ≤ sent ≤ total, and ERROR stays ERROR.
		if (written < 0 || written > sent || sent > total || state == ERROR) return ERROR;
		if (state == WAIT && sent == total) return written == total ? DONE : ERROR;
		if (state != CONTINUE && state != WAIT) return ERROR;
		// For example, written 4096 with sent 8192 waits, and continues once written catches up;
		// once everything is sent, the next call gives DONE only if written equals total.
		if (written < sent || sent == total) return WAIT;
		return CONTINUE;
	}

	static String failure(int written, int total) {
		if (written == 0) return "Début refusé ou premier bloc non écrit (0 octet).";
		if (written == total) return "Image reçue mais validation finale refusée (" + total + " octets).";
		return "Écriture interrompue à " + written + " / " + total + " octets (" + written * 100 / total + " %).";
	}
}
