// Stand-in for the Bukkit API's Sign, written from the plugins' calls; not Bukkit's code.
package org.bukkit.block;

public class Sign extends BlockState {

    private final String[] lines;

    Sign(Block block) {
        super(block);
        lines = block.lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    public boolean update() {
        block.lines = lines.clone();
        return true;
    }
}
