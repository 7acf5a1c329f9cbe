/* Sample data manager used to test the coverable branch analysis. */

#include "DataManager.h"

#include <string>

// Functions below are placed on fixed lines the test refers to.

namespace {

const int LIMIT = 10;

}








int DataManager::getSize() {
	int size = 0;
	size = size + LIMIT;
	size = size * 2;
	return size;
}

void DataManager::clear() {
	count = 0;
	items.clear();
}

void DataManager::add(int value) {
	int index = count;
	if (value > 0) {
		items.push_back(value);
		count++;
		if (count > LIMIT) {
			items.pop_back();
			count--;
		}
	}
}

void DataManager::find(int value, bool exact) {
	lastResult = -1;
	int index = 0;
	int best = 0;
	int distance = 0;
	if (count > 0) {
		best = items[0];
		distance = value - best;
		distance = distance < 0 ? -distance : distance;
		index = 1;
		lastResult = 0;
		if (!exact) {
			int current = items[index];
			int delta = value - current;
			delta = delta < 0 ? -delta : delta;
			if (delta < distance) {
				distance = delta;
				best = current;
				lastResult = index;
				index++;
			}
			else if (delta == distance) {
				best = current;
				lastResult = -2;
				index++;
			}
			else if (delta > 2 * distance) {
				lastResult = -3;
				index = 0;
				best = 0;
			}
			else {
				lastResult = -4;
				index = 0;
			}
		}
	}
}


void DataManager::process(int mode, int kind, int level) {
	int total = 0;
	int steps = 0;
	int i = 0;
	if (mode == 1) {
		total = 1;
		steps = 1;
	}
	else if (mode == 2) {
		total = 2;
		steps = 2;
	}

	// the first switch has one branch per label
	switch (kind) {
	case 1:
		total += 1;
		break;
	case 2:
		total += 2;
		break;
	case 3:
		total += 3;
		break;
	case 4:
		total += 4;
		break;
	case 5:
		total += 5;
		break;
	}

	switch (level) {
	case 1: case 2:
		steps += level;
		break;
	}

	switch (total) {
	case 0:
		steps = 0;
		break;
	default:
		steps++;
		break;
	}

	for (i = 0; i < steps; i++) {
		total += i;
	}

	do {
		total--;
		steps--;
		i++;
	} while (steps > 0);

	while (total > 100) {
		total /= 2;
	}

	// a loop with a constant condition has no branches
	while (true) {
		break;
	}

	count = total;
}
