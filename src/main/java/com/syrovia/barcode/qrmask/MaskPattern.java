/*
 * Scores a module matrix with penalty sums of the kind used to compare QR mask candidates.
 * computePenalty adds the run penalty of every row and every column. computeFinderPenalty is a
 * separate score: it counts dark-light-dark-dark-dark-light-dark sequences that have four light
 * cells on one side, and weights each hit by 40. Both methods only read the matrix cells, where 1
 * is dark. A MaskPattern instance just holds the pattern and mask arrays it was given.
 */
package com.syrovia.barcode.qrmask;

import com.syrovia.bitmatrix.ByteMatrix;

class MaskPattern {
    private final byte[] pattern;
    private final byte[] mask;

    MaskPattern(byte[] pattern, byte[] mask) {
        this.pattern = pattern;
        this.mask = mask;
    }

    public final byte[] getPattern() {
        return this.pattern;
    }

    public final byte[] getMask() {
        return this.mask;
    }

    /**
     * Rows and columns are scored on their own, so one cell can count in both its row and its
     * column.
     */
    static int computePenalty(ByteMatrix matrix) {
        int penalty = 0;
        penalty += countRunPenalty(matrix, true);
        penalty += countRunPenalty(matrix, false);
        return penalty;
    }

    // Counts 1:1:3:1:1 finder-like patterns with a light area on one side, horizontally and vertically.
    static int computeFinderPenalty(ByteMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        byte[][] cells = matrix.getCells();
        int penalty = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] line = cells[y];
                // A match needs seven cells starting at x. The four light cells must lie wholly
                // inside the row, either just before x (x-4 to x-1) or just after the pattern (x+7
                // to x+10).
                if (x + 6 < width && line[x] == 1 && line[x + 1] == 0 && line[x + 2] == 1
                        && line[x + 3] == 1 && line[x + 4] == 1 && line[x + 5] == 0
                        && line[x + 6] == 1 && (isLightRun(line, x - 4, x) || isLightRun(line, x + 7, x + 11))) {
                    ++penalty;
                }

                // Same test down the column, reading cells[y] to cells[y+6] at column x.
                if (y + 6 < height && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                        && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                        && cells[y + 6][x] == 1 && (isLightColumnRun(cells, x, y - 4, y) || isLightColumnRun(cells, x, y + 7, y + 11))) {
                    ++penalty;
                }
            }
        }

        // Each match costs 40, so three matches score 120.
        return penalty * 40;
    }

    private static boolean isLightRun(byte[] array, int from, int to) {
        // Returns true only when the whole range [from, to) lies inside the array and none of its
        // cells is 1. A range that runs off either end never counts as light.
        if (from >= 0 && array.length >= to) {
            for (int i = from; i < to; ++i) {
                if (array[i] == 1) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private static boolean isLightColumnRun(byte[][] array, int column, int from, int to) {
        if (from >= 0 && array.length >= to) {
            for (int i = from; i < to; ++i) {
                if (array[i][column] == 1) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Charges every run of five or more equal cells 3, plus 1 for each cell beyond five. A run of
     * 7 costs 3 + 2 = 5, and a run of 4 costs nothing.
     */
    private static int countRunPenalty(ByteMatrix matrix, boolean isHorizontal) {
        int nLinesOuterIndex = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int nBitsLineInnerIndex = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] cells = matrix.getCells();
        int result = 0;

        for (int lineIdx = 0; lineIdx < nLinesOuterIndex; ++lineIdx) {
            // The value -1 matches no cell, so the first cell always starts a new run of length 1.
            byte prev = -1;
            int numSameBitCells = 0;

            for (int unitIdx = 0; unitIdx < nBitsLineInnerIndex; ++unitIdx) {
                byte value = isHorizontal ? cells[lineIdx][unitIdx] : cells[unitIdx][lineIdx];
                if (value == prev) {
                    ++numSameBitCells;
                } else {
                    if (numSameBitCells >= 5) {
                        result += 3 + (numSameBitCells - 5);
                    }

                    numSameBitCells = 1;
                    prev = value;
                }
            }

            // A run still open at the end of the line is scored here, because the loop only scores
            // a run when a different value ends it.
            if (numSameBitCells >= 5) {
                result += 3 + (numSameBitCells - 5);
            }
        }

        return result;
    }
}
