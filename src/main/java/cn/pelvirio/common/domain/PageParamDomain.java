package cn.pelvirio.common.domain;

/**
 * The page asked for: its index from 1, its size (null takes the default) and, on SQL Server, the
 * sort list that numbers the rows.
 */
public class PageParamDomain {
	private int pageindex;
	private Integer rownumperpage;
	private String primarykey;

	public int getPageindex() {
		return pageindex;
	}

	public void setPageindex(int pageindex) {
		this.pageindex = pageindex;
	}

	public Integer getRownumperpage() {
		return rownumperpage;
	}

	public void setRownumperpage(Integer rownumperpage) {
		this.rownumperpage = rownumperpage;
	}

	public String getPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(String primarykey) {
		this.primarykey = primarykey;
	}
}
