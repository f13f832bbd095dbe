/*
 * Keeps a table of int cells, filled from a binary resource or by appended rows, where rowCount
 * marks how many of the capacity rows are live. The filter methods copy matching rows into the
 * separate filtered array and set filteredCount, so filtered reflects the table only as of the
 * last filter call. Removal shifts later rows up, and appending grows storage five rows at a time.
 * Guard checks make most methods return 0 or -1 on an empty table or an out-of-range row.
 */
import java.io.InputStream;

class DataTable {
    public int[][] rows;
    public int rowCount = 0;
    public int columnCount = 0;
    public int capacity = 0;
    public int[][] filtered;
    public int filteredCount = 0;

    public final void allocate(int capacity, int columns) {
        if (capacity <= 0 || columns <= 0) return;
        this.rows = new int[capacity][columns];
        this.capacity = capacity;
        this.columnCount = columns;
        this.rowCount = 0;
    }

    /**
     * Reads a row-count byte, then a column-count byte, then each row as column-count unsigned
     * bytes (0 to 255). Header bytes 4 and 6 give 4 rows of 6 columns. Returns the row count, or 0
     * on any read failure.
     */
    public final int loadFromResource(String path, int maxRows) {
        byte[] buf = new byte[2];
        int n;
        try {
            InputStream in = "0".getClass().getResourceAsStream(path);
            in.read(buf);

            n = buf[0] & 0xff;
            final int columns = buf[1] & 0xff;
            byte[] tmp = new byte[columns];

            // A count above 1 becomes the exact capacity, while a count of 0 or 1 keeps the
            // caller's maxRows.
            if (1 < n) {
                maxRows = n;
            }

            this.rows = null;
            this.rows = new int[maxRows][columns];
            this.capacity = maxRows;
            this.rowCount = n;
            this.columnCount = columns;

            int row = 0;
            while (row < n) {
                in.read(tmp);
                for (int col = 0; col < columns; col++) {
                    this.rows[row][col] = tmp[col] & 0xff;
                }
                row++;
            }
            in.close();
        } catch (Exception e) {
            n = 0;
        }
        return n;
    }

    private void clearRow(int idx, int unused) {
        if (this.rowCount <= 0 || this.columnCount <= 0) return;
        int col = 0;
        while (col < this.columnCount) {
            this.rows[idx][col] = 0;
            col++;
        }
    }

    /**
     * Keeps rows whose column 3 holds 2. A first pass marks matches with 9 so that filtered can be
     * sized exactly before the copy pass.
     */
    public final int filterByStatus(int field1, int field2, int status) {
        if (this.capacity <= 0 || this.rowCount <= 0 || 3 >= this.columnCount) return 0;

        clearFiltered();
        int count = 0;
        int[] marks = new int[this.capacity];

        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i][3] == 2) {
                marks[i] = 9;
                count++;
            }
        }

        this.filtered = new int[count][this.columnCount];
        int idx = 0;
        for (int i = 0; i < this.rowCount; i++) {
            if (marks[i] == 9) {
                for (int col = 0; col < this.columnCount; col++) {
                    this.filtered[idx][col] = this.rows[i][col];
                }
                idx++;
            }
        }
        this.filteredCount = idx;
        return idx;
    }

    /**
     * Keeps rows whose column 2 equals keyVal and whose column 3 equals statusVal. The second pass
     * unmarks key matches that have another status and lowers count to match.
     */
    public final int filterByKeys(int keyCol, int keyVal, int statusCol, int unused, int statusVal, int col2, int val2) {
        if (this.capacity <= 0 || this.rowCount <= 0 || 3 >= this.columnCount) return 0;

        clearFiltered();
        int count = 0;
        int[] marks = new int[this.capacity];

        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i][2] == keyVal) {
                marks[i] = 9;
                count++;
            }
        }

        for (int i = 0; i < this.rowCount; i++) {
            if (marks[i] == 9) {
                if (this.rows[i][3] == statusVal) {
                    marks[i] = 9;
                } else {
                    marks[i] = 0;
                    count--;
                }
            }
        }

        this.filtered = new int[count][this.columnCount];
        int idx = 0;
        for (int i = 0; i < this.rowCount; i++) {
            if (marks[i] == 9) {
                for (int col = 0; col < this.columnCount; col++) {
                    this.filtered[idx][col] = this.rows[i][col];
                }
                idx++;
            }
        }
        this.filteredCount = idx;
        return idx;
    }

    /**
     * Returns the first row whose column 0 equals key, or -1.
     */
    public final int findRowByKey(int unused, int key) {
        if (this.capacity <= 0 || this.rowCount <= 0 || this.columnCount <= 0) return -1;
        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i][0] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts every later row up one and zeroes the old last slot. For example, rowCount 4 and
     * target 1 moves rows 2 and 3 to 1 and 2, clears row 3 and leaves rowCount 3. Returns 1 on
     * removal and 0 past the end.
     */
    public final int removeRow(int target) {
        if (this.capacity <= 0 || this.rowCount <= 0 || target >= this.rowCount) return 0;

        if (target == this.rowCount - 1) {
            clearRow(this.rowCount - 1, 0);
            this.rowCount--;
            return 1;
        }

        for (int i = target; i < this.rowCount - 1; i++) {
            int dst = i;
            int src = i + 1;
            for (int col = 0; col < this.columnCount; col++) {
                this.rows[dst][col] = this.rows[src][col];
            }
        }
        clearRow(this.rowCount - 1, 0);
        this.rowCount--;
        return 1;
    }

    /**
     * Returns the index of the appended copy. A full, allocated table first grows by five rows, so
     * capacity 10 becomes 15, with all old rows copied across.
     */
    public final int addRow(int[] data) {
        if (data == null) return 0;

        if (this.rowCount >= this.capacity) {
            int expand = 5;
            int newCap = this.capacity + expand;

            if (this.rows != null) {
                int[][] backup = new int[this.capacity][this.columnCount];
                for (int i = 0; i < this.capacity; i++) {
                    for (int col = 0; col < this.columnCount; col++) {
                        backup[i][col] = this.rows[i][col];
                    }
                }

                this.rows = null;
                this.rows = new int[newCap][this.columnCount];

                int min;
                if (newCap > this.capacity) {
                    min = this.capacity;
                } else {
                    min = newCap;
                }
                for (int i = 0; i < min; i++) {
                    for (int col = 0; col < this.columnCount; col++) {
                        this.rows[i][col] = backup[i][col];
                    }
                }
                this.capacity = newCap;

                if (this.rowCount > this.capacity) {
                    this.rowCount = this.capacity;
                }
            }
        }

        // Width is checked only after any growth, and -1 means data.length differs from
        // columnCount.
        if (data.length != this.columnCount) return -1;

        for (int col = 0; col < this.columnCount; col++) {
            this.rows[this.rowCount][col] = data[col];
        }
        this.rowCount++;
        return this.rowCount - 1;
    }

    /**
     * Adds delta to column 4 of a live row and returns 1. It needs five or more columns, otherwise
     * it returns 0.
     */
    public final int addToValue(int row, int valCol, int delta) {
        if (this.capacity <= 0 || this.rowCount <= 0 || row >= this.rowCount || 4 >= this.columnCount) return 0;
        this.rows[row][4] += delta;
        return 1;
    }

    /**
     * Returns the stored array itself, so writes through it change the table.
     */
    public final int[] getRow(int row) {
        return this.rows[row];
    }

    private void clearFiltered() {
        this.filtered = null;
        this.filteredCount = 0;
    }
}
