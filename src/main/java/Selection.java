/**
 * Tracks one customer's order. start arms it; check compares a pick, setting status 1 on a match
 * or 2 otherwise. finish clears active only after a match.
 */
class Selection {
	int seat;
	int answer;
	int misses;
	int level;
	boolean active;
	int status;
	int serial;

	void reset() {
		active = false;
		answer = 0;
		seat = 0;
		misses = 0;
		serial = -1;
	}

	void start(int newAnswer, int newSeat, int newLevel) {
		level = newLevel;
		answer = newAnswer;
		seat = newSeat;
		misses = 0;
		active = true;
		status = 0;
		serial = -1;
	}

	boolean check(int pick) {
		misses = 0;
		if (answer == pick) { status = 1; return true; }
		status = 2;
		return false;
	}

	void finish() {
		if (status == 1) active = false;
	}
}
