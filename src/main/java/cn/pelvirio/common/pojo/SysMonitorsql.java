/*
 * Carries one monitoring row: its id, the begin and end times as text, the cost and the SQL text
 * of the timed statement, each field with only a plain getter and setter.
 */
package cn.pelvirio.common.pojo;

/**
 * One timing row of tb_sys_monitorsql_<yyMM>.
 */
public class SysMonitorsql {
	private String monitorid;
	private String begintime;
	private String endtime;
	/**
	 * Example prints this value followed by ms.
	 */
	private int cost;
	private String sqlscript;

	public String getMonitorid() {
		return monitorid;
	}

	public void setMonitorid(String monitorid) {
		this.monitorid = monitorid;
	}

	public String getBegintime() {
		return begintime;
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getSqlscript() {
		return sqlscript;
	}

	public void setSqlscript(String sqlscript) {
		this.sqlscript = sqlscript;
	}
}
