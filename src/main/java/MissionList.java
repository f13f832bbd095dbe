/**
 * Treats each row as a mission, with column 0 as its id and column 3 as a state that the mark
 * methods step from 0 to 1 to 2 to 3, each only from the state just before. Filtering on state 2
 * builds the list that selectedIndex cycles through. Each selection loads a title and description
 * from a resource named after the id, using TextPanel's shared static buffers.
 */
final class MissionList extends DataTable {
    private TextPanel textRenderer;
    private static String basePath = "/missys/";
    private static String listFile = "mislist.dat";
    public String missionTitle;
    public String missionDesc;
    public int selectedIndex;

    public final void initialize(TextPanel tr) {
        this.textRenderer = tr;
        loadFromResource(basePath + listFile, 1);
    }

    /**
     * This does not override DataTable's private method of the same name. It resets the selection
     * after rebuilding the state-2 list.
     */
    public final void clearFiltered() {
        filterByStatus(3, 2, 0);
        this.selectedIndex = 0;
    }

    public final void selectNext() {
        if (this.filteredCount <= 0) {
            return;
        }
        // Wraps around: with three entries, index 2 steps to 0, and selectPrevious steps 0 to 2.
        this.selectedIndex++;
        if (this.selectedIndex >= this.filteredCount) {
            this.selectedIndex = 0;
        }
        loadSelected();
    }

    public final void selectPrevious() {
        if (this.filteredCount <= 0) {
            return;
        }
        this.selectedIndex--;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.filteredCount - 1;
        }
        loadSelected();
    }

    public final void loadSelected() {
        if (this.filteredCount <= 0) {
            return;
        }
        // Overwrites TextPanel.rawText and parsedParts, so any earlier results there are lost.
        int missionId = super.filtered[this.selectedIndex][0];
        TextPanel.readResource(basePath + missionId);
        TextPanel.splitAmpersand(TextPanel.rawText);
        this.missionTitle = TextPanel.parsedParts[0];
        this.missionDesc = TextPanel.parsedParts[1];
    }

    public final void markAvailable(int idx) {
        if (idx >= super.rowCount || idx < 0) return;
        if (super.rows[idx][3] != 0) return;
        super.rows[idx][3] = 1;
    }

    public final void markActive(int idx) {
        if (idx >= super.rowCount || idx < 0) return;
        if (super.rows[idx][3] != 1) return;
        super.rows[idx][3] = 2;
    }

    public final void markDone(int idx) {
        if (idx >= super.rowCount || idx < 0) return;
        if (super.rows[idx][3] != 2) return;
        super.rows[idx][3] = 3;
    }

    public final boolean canComplete(GameScene scene, int idx) {
        if (idx >= super.rowCount || idx < 0) return false;
        if (super.rows[idx][3] != 2) return false;

        // Column 5 picks the test and column 8 the required amount. Type 0 counts kills of unit
        // type column 6, or all kills when that is 0 or less. Type 1 checks the bag quantity of
        // item column 6. Types 2 to 4 need cell 6 of row column 7, in the scene.npcs entry at
        // column 6, to be 0.
        switch (super.rows[idx][5]) {
            case 0:
                if (super.rows[idx][6] > 0) {
                    if (UnitController.killCounts[super.rows[idx][6]] >= super.rows[idx][8]) {
                        return true;
                    }
                } else {
                    if (UnitController.totalKills >= super.rows[idx][8]) {
                        return true;
                    }
                }
                break;
            case 1:
                if (scene.player.bag.amountOf(super.rows[idx][6]) >= super.rows[idx][8]) {
                    return true;
                }
                break;
            case 2:
            case 3:
            case 4:
                if (scene.npcs[super.rows[idx][6]].rows[super.rows[idx][7]][6] == 0) {
                    return true;
                }
                break;
        }
        return false;
    }
}
