/*
 * A bStats single-line chart: callable gives the chart's value each time bStats collects data.
 */
package studio.torlenex.bukkit.globalmarketplus.metrics;

import java.util.concurrent.Callable;

import org.bstats.charts.SingleLineChart;

public class Statistic extends SingleLineChart {

    public Statistic(String chartId, Callable<Integer> callable) {
        super(chartId, callable);
    }

}
