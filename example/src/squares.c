/*
 * squares.c: the C console program of the BasicTester example.
 * It reads whole numbers, one a line, and answers each with its square.
 */
#include <stdio.h>

/* Returns the given number multiplied by itself */
int square(int number);

int main(void) {
	setvbuf(stdout, NULL, _IONBF, 0);
	int number;
	// Answer every number read until the input ends
	while (scanf("%d", &number) == 1) {
		printf("%d squared is %d\n", number, square(number));
	}
	return 0;
}

int square(int number) {
	return number * number;
}
