package cn.pelvirio.common.domain;

import java.util.List;

/**
 * One page of a query: the page parameters used, the total row count, the page count and the rows.
 */
public class PageDomain<T> {
	private PageParamDomain pageParam;
	private long rowcount;
	private int pagecount;
	private List<T> datalist;

	public PageParamDomain getPageParam() {
		return pageParam;
	}

	public void setPageParam(PageParamDomain pageParam) {
		this.pageParam = pageParam;
	}

	public long getRowcount() {
		return rowcount;
	}

	public void setRowcount(long rowcount) {
		this.rowcount = rowcount;
	}

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}

	public List<T> getDatalist() {
		return datalist;
	}

	public void setDatalist(List<T> datalist) {
		this.datalist = datalist;
	}
}
