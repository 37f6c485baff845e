/*
 * Wraps Spring's NamedParameterJdbcTemplate so that the same calls run on MySQL, Oracle, SQL
 * Server or DB2, with dialect-specific SQL chosen from a product check made once in the
 * constructor. Write methods first copy the rows an UPDATE or DELETE will touch into a matching
 * _his table, unless a Nohis variant is used, and then run the statement. Read methods map rows
 * either to a given class through JdbcRowMapper or to CommonDataDomain through CommonRowMapper.
 * Paged reads run a wrapped count query and then a dialect-specific page query, and fill a
 * PageDomain. When monitoring is on, the statement methods store a per-thread start time and write
 * a timing row afterwards; setConfig supplies that switch, the history filter and the default page
 * size.
 */
package cn.pelvirio.fsdp.service.common.jdbc;

import cn.pelvirio.common.bean.BeanUtil;
import cn.pelvirio.common.date.DateUtil;
import cn.pelvirio.common.domain.CommonDataDomain;
import cn.pelvirio.common.domain.PageDomain;
import cn.pelvirio.common.domain.PageParamDomain;
import cn.pelvirio.common.non.NonUtil;
import cn.pelvirio.common.pojo.SysMonitorsql;
import cn.pelvirio.common.reflect.ReflectAsm;
import cn.pelvirio.jdbc.CommonRowMapper;
import cn.pelvirio.jdbc.JdbcRowMapper;
import cn.pelvirio.jdbc.annotation.FieldType;
import cn.pelvirio.jdbc.config.IJdbcTemplateConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class JdbcTemplate extends NamedParameterJdbcTemplate {
	/**
	 * One name part: a letter or underscore followed by letters, digits, _, @, # or $, or any text
	 * inside square brackets, such as [order id].
	 */
	private static final String ORDER_NAME = "(?:[\\p{L}_][\\p{L}\\p{N}_@#$]*|\\[[^\\]]+\\])";
	/**
	 * A whole sort item: one or more name parts joined by dots, with optional spaces around each
	 * dot, then an optional ASC or DESC in any case; t.name desc or [dbo].[id] passes, while id)
	 * or a call such as len(name) does not.
	 */
	private static final Pattern ORDER_ITEM = Pattern.compile(
			ORDER_NAME + "(?:\\s*\\.\\s*" + ORDER_NAME + ")*(?:\\s+(?i:ASC|DESC))?");
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Set only by setConfig; when true, the statement methods call begin before their work and end
	 * after it.
	 */
	private boolean monitorflag = false;
	/**
	 * At most one of these five flags is set by the constructor, and none if reading the metadata
	 * fails; ismssql is the fallback for any product name not matched there.
	 */
	private boolean isoracle = false;
	private boolean ismysql = false;
	private boolean ismssql = false;
	private boolean issqlserv = false;
	private boolean isdb2 = false;
	/**
	 * Page size used when a caller gives no PageParamDomain, or a null or zero size; replaced from
	 * the config in setConfig.
	 */
	private int rownumperpage = 20;
	/**
	 * Start time of the statement now running on each thread, written by begin and read by end, so
	 * concurrent calls on a shared instance keep separate timings.
	 */
	private final ThreadLocal<Date> beginDate = new ThreadLocal<Date>();
	private IJdbcTemplateConfig config;

	/**
	 * Borrows one connection only to read the product name, and try-with-resources closes it at
	 * once. The upper-cased name must equal MYSQL, ORACLE or MICROSOFT SQL SERVER exactly, or
	 * start with DB2; every other name sets ismssql.
	 */
	public JdbcTemplate(DataSource dataSource) {
		super(dataSource);
		try (Connection connection = dataSource.getConnection()) {
			DatabaseMetaData md = connection.getMetaData();
			String productname = md.getDatabaseProductName().toUpperCase();
			if (productname.equals("MYSQL")) {
				ismysql = true;
			} else if (productname.equals("ORACLE")) {
				isoracle = true;
			} else if (productname.equals("MICROSOFT SQL SERVER")) {
				issqlserv = true;
			} else if (productname.startsWith("DB2")) {
				isdb2 = true;
			} else {
				ismssql = true;
			}
		} catch (Exception ex) {
			logger.error("获取数据库类型异常", ex);
		}
	}

	public IJdbcTemplateConfig getConfig() {
		return config;
	}

	/**
	 * A null config leaves monitoring and page size at their current values, and getHisSql then
	 * skips the isBackup check.
	 */
	public void setConfig(IJdbcTemplateConfig config) {
		this.config = config;
		if (NonUtil.isNotNon(this.config)) {
			monitorflag = this.config.jdbcMonitor();
			rownumperpage = this.config.getRownumperpage();
		}
	}

	/**
	 * Must run on the same thread before end, which reads this value; the statement methods call
	 * it only when monitorflag is true.
	 */
	private void begin() {
		beginDate.set(new Date());
	}

	/**
	 * Writes one timing row per statement, through the fsdpJdbcTemplate bean, into a monthly
	 * table. Its name is tb_sys_monitorsql_ plus the two-digit year and month. The cost is the
	 * milliseconds between begin and end. Each thread keeps its own begin time.
	 */
	private void end(String sql) {
		Date endDate = new Date();
		int cost = (int) (endDate.getTime() - beginDate.get().getTime());
		// The month in the table name is read when end runs, so a statement that starts in one
		// month and ends in the next is logged in the later month's table, and that table has to
		// be present for the insert to succeed.
		String monitorsql = "insert into tb_sys_monitorsql_" + DateUtil.getNowTime("yyMM")
				+ " (monitorid, begintime, endtime, cost, sqlscript) VALUES (:monitorid, :begintime, :endtime, :cost, :sqlscript)";
		SysMonitorsql sysmonitorsql = new SysMonitorsql();
		sysmonitorsql.setMonitorid(UUID.randomUUID().toString());
		sysmonitorsql.setBegintime(DateUtil.format(beginDate.get(), "yyyy-MM-dd HH:mm:ss.SSS"));
		sysmonitorsql.setEndtime(DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss.SSS"));
		sysmonitorsql.setCost(cost);
		sysmonitorsql.setSqlscript(sql);
		JdbcTemplate jdbctemplate = (JdbcTemplate) BeanUtil.getBean("fsdpJdbcTemplate", JdbcTemplate.class);
		// The argument is a SqlParameterSource, so Java picks the inherited update(String,
		// SqlParameterSource), which this class does not override; the monitoring insert is
		// therefore neither copied to history nor timed, and cannot call end again.
		jdbctemplate.update(monitorsql, new BeanPropertySqlParameterSource(sysmonitorsql));
	}

	public boolean isOracle() {
		return isoracle;
	}

	public boolean isMysql() {
		return ismysql;
	}

	public boolean isMssql() {
		return ismssql;
	}

	public boolean isSqlserv() {
		return issqlserv;
	}

	public boolean isDb2() {
		return isdb2;
	}

	/**
	 * Builds an INSERT ... SELECT that copies the rows an UPDATE or DELETE is about to change into
	 * the table with a _his suffix, adding a generated id and a time column, or returns null when
	 * no copy is wanted. The statement's own WHERE text is reused verbatim, named parameters
	 * included, which is why each insertHis overload runs it with the statement's parameters. On
	 * MySQL, UPDATE tb_user SET name=:n WHERE id=:id gives insert into tb_user_his select *,
	 * uuid(), now() from tb_user WHERE id=:id.
	 */
	public String getHisSql(String sql) {
		if (sql == null) {
			return null;
		}
		// Strings shorter than 10 characters are rejected before trimming, so null and very short
		// input never reach the split.
		if (sql.length()<10) {
			return null;
		}
		sql = sql.trim();
		String[] arr = sql.split("\\s+");
		String sqltype = arr[0].toUpperCase();
		if (!sqltype.equals("UPDATE") && !sqltype.equals("DELETE")) {
			return null;
		}
		String tablename = "";
		// The split is on whitespace, so the table is the second token after UPDATE and the third
		// after DELETE, because DELETE FROM t puts FROM in between.
		if (sqltype.equals("UPDATE")) {
			tablename = arr[1];
		} else if (sqltype.equals("DELETE")) {
			tablename = arr[2];
		}
		// With a config, only tables that isBackup accepts get a copy; without one, this check is
		// skipped.
		if (config != null) {
			if (config.isBackup(tablename) == false) {
				return null;
			}
		}
		// table names with four or more "_" parts get no history copy
		String[] tbarr = tablename.split("_");
		if (tbarr.length >= 4) {
			return null;
		}
		// The search runs on an upper-cased copy, but the substring is cut from the original text,
		// so parameter names keep their case; a statement without WHERE gets no copy, so
		// whole-table updates and deletes are never saved.
		int index = sql.toUpperCase().indexOf("WHERE");
		if (index <= 0) {
			return null;
		}
		String wheresql = sql.substring(index);
		String histablename = tablename + "_his";
		String hissql = null;
		// Each dialect appends the same two extra values, a generated id and the current time;
		// Oracle and DB2 alias the source table as x so that x.* can be combined with the extra
		// columns.
		if (isMysql()) {
			hissql = "insert into " + histablename + " select *,  uuid(), now() from " + tablename + " " + wheresql;
		} else if (isOracle()) {
			hissql = "insert into " + histablename
					+ " select x.*,  sys_guid() as hisid, sysdate as histime from " + tablename + " x " + wheresql;
		} else if (isDb2()) {
			hissql = "insert into " + histablename
					+ " select x.*,  CONCAT(hex(RAND()), hex(RAND())) as hisid, CURRENT TIMESTAMP as histime from "
					+ tablename + " x " + wheresql;
		} else {
			hissql = "insert into " + histablename + " select *,  convert(varchar(38), newid()), getdate() from "
					+ tablename + " " + wheresql;
		}
		logger.debug(hissql);
		return hissql;
	}

	/**
	 * Runs the history copy with no parameters, so it suits statements whose WHERE has no named
	 * parameters; it does nothing when NonUtil.isNon reports no history SQL.
	 */
	public void insertHis(String sql) {
		String hissql = this.getHisSql(sql);
		if (NonUtil.isNon(hissql)) {
			return;
		}
		super.update(hissql, (SqlParameterSource) null);
	}

	public void insertHis(String sql, SqlParameterSource parameterSource) {
		String hissql = this.getHisSql(sql);
		if (NonUtil.isNon(hissql)) {
			return;
		}
		super.update(hissql, parameterSource);
	}

	public void insertHis(String sql, Map<String, ?> parameterMap) {
		String hissql = getHisSql(sql);
		if (NonUtil.isNon(hissql)) {
			return;
		}
		super.update(hissql, parameterMap);
	}

	/**
	 * Batch form: the history SQL runs with each parameter source in turn, so the rows each batch
	 * entry will touch are copied before the batch itself runs.
	 */
	public void insertHis(String sql, SqlParameterSource[] parameterSource) {
		String hissql = this.getHisSql(sql);
		if (NonUtil.isNon(hissql)) {
			return;
		}
		super.batchUpdate(hissql, parameterSource);
	}

	/**
	 * The history copy runs first so it sees the rows before the change, and it sits outside the
	 * timing, so monitoring measures only the statement.
	 */
	public int update(String sql) throws DataAccessException {
		int ret = 0;
		insertHis(sql);
		if (monitorflag) {
			begin();
		}
		ret = super.update(sql, (SqlParameterSource) null);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Same as update(String) without the history copy.
	 */
	public int updateNohis(String sql) throws DataAccessException {
		int ret = 0;
		if (monitorflag) {
			begin();
		}
		ret = super.update(sql, (SqlParameterSource) null);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * A caller's Map typed as such comes here, and so gets the history copy and the monitoring.
	 */
	@Override
	public int update(String sql, Map<String, ?> paramMap) throws DataAccessException {
		// The cast to Object selects update(String, Object) rather than this method, so there is
		// no self-call.
		return update(sql, (Object) paramMap);
	}

	/**
	 * A Map binds by key; any other object is wrapped in a BeanPropertySqlParameterSource, which
	 * binds each :name to the bean property of that name.
	 */
	public int update(String sql, Object object) throws DataAccessException {
		int ret = 0;
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			insertHis(sql, argsMap);
			if (monitorflag) {
				begin();
			}
			// super.update with a Map goes to the inherited method, not the override above, so the
			// statement runs once and gets no second history copy.
			ret = super.update(sql, argsMap);
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			insertHis(sql, parameterSource);
			if (monitorflag) {
				begin();
			}
			ret = super.update(sql, parameterSource);
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	/**
	 * Merges the bean into argsMap through BeanUtils.describe, which yields each readable property
	 * as a String; bean values overwrite map entries with the same key, and the caller's map is
	 * changed in place. A null argsMap is replaced by a new map, and nothing is added when
	 * NonUtil.isNotNon rejects the bean.
	 */
	public int update(String sql, Object object, Map<String, Object> argsMap)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		int ret = 0;
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		insertHis(sql, argsMap);
		if (monitorflag) {
			begin();
		}
		ret = super.update(sql, argsMap);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Like update(String, Object) but without the history copy.
	 */
	public int updateNohis(String sql, Object object) throws DataAccessException {
		int ret = 0;
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			if (monitorflag) {
				begin();
			}
			ret = super.update(sql, argsMap);
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			if (monitorflag) {
				begin();
			}
			ret = super.update(sql, parameterSource);
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	/**
	 * Like update(String, Object, Map), including the in-place merge into argsMap, but without the
	 * history copy.
	 */
	public int updateNohis(String sql, Object object, Map<String, Object> argsMap)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		int ret = 0;
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		if (monitorflag) {
			begin();
		}
		ret = super.update(sql, argsMap);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Each list element becomes its own bean parameter source in list order, so the returned
	 * counts line up with the list. History copies are made only for lists of fewer than 50
	 * elements; larger batches run without them.
	 */
	@SuppressWarnings("unchecked")
	public <T> int[] batchUpdate(String sql, List<T> list) throws DataAccessException {
		int size = list.size();
		SqlParameterSource[] parameterSource = new SqlParameterSource[size];
		for (int i = 0; i < size; i++) {
			parameterSource[i] = new BeanPropertySqlParameterSource(list.get(i));
		}
		if (list.size() < 50) {
			this.insertHis(sql, parameterSource);
		}
		if (monitorflag) {
			begin();
		}
		int[] ret = super.batchUpdate(sql, parameterSource);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public <T> int[] batchUpdateNohis(String sql, List<T> list) throws DataAccessException {
		int size = list.size();
		SqlParameterSource[] parameterSource = new SqlParameterSource[size];
		for (int i = 0; i < size; i++) {
			parameterSource[i] = new BeanPropertySqlParameterSource(list.get(i));
		}
		if (monitorflag) {
			begin();
		}
		int[] ret = super.batchUpdate(sql, parameterSource);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	public MapSqlParameterSource toSqlParameterSource(Object obj) {
		MapSqlParameterSource in = new MapSqlParameterSource();
		Class<?> cls = obj.getClass();
		ReflectAsm asm = new ReflectAsm(cls);
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields) {
			String fieldname = field.getName();
			if ("serialVersionUID".equals(fieldname)) {
				continue;
			}
			Object fieldval = asm.invokeget(obj, fieldname);
			FieldType anno = field.getAnnotation(FieldType.class);
			if (NonUtil.isNon(anno)) {
				in.addValue(fieldname, fieldval);
			} else {
				if (fieldval instanceof byte[]) {
					in.addValue(fieldname, fieldval);
				} else {
					in.addValue(fieldname, fieldval.toString());
				}
			}
		}
		return in;
	}

	/**
	 * Spring's queryForObject throws unless exactly one row comes back. On SQL Server the SQL is
	 * first rewritten by getSqlBySqlserv, and end then logs the rewritten text.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(String sql, Class<?> cls) throws DataAccessException {
		T ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		ret = super.queryForObject(sql, (SqlParameterSource) null, new JdbcRowMapper<T>(cls));
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Untyped variant: the single row comes back as a CommonDataDomain built by CommonRowMapper.
	 */
	public CommonDataDomain queryForObject(String sql) throws DataAccessException {
		CommonDataDomain ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		ret = super.queryForObject(sql, (SqlParameterSource) null, new CommonRowMapper());
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Binding follows update(String, Object): a Map by its keys, anything else through its bean
	 * properties.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(String sql, Object object, Class<?> cls) throws DataAccessException {
		T ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			if (monitorflag) {
				begin();
			}
			ret = super.queryForObject(sql, argsMap, new JdbcRowMapper<T>(cls));
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			if (monitorflag) {
				begin();
			}
			ret = super.queryForObject(sql, parameterSource, new JdbcRowMapper<T>(cls));
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	public CommonDataDomain queryForObject(String sql, Object object) throws DataAccessException {
		CommonDataDomain ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			if (monitorflag) {
				begin();
			}
			ret = super.queryForObject(sql, argsMap, new CommonRowMapper());
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			if (monitorflag) {
				begin();
			}
			ret = super.queryForObject(sql, parameterSource, new CommonRowMapper());
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	/**
	 * Binds from the merged argsMap as in update(String, Object, Map), so bean values arrive as
	 * the strings BeanUtils.describe produces.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(String sql, Object object, Map<String, Object> argsMap, Class<?> cls)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		T ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		if (monitorflag) {
			begin();
		}
		ret = super.queryForObject(sql, argsMap, new JdbcRowMapper<T>(cls));
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	public CommonDataDomain queryForObject(String sql, Object object, Map<String, Object> argsMap)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		CommonDataDomain ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		if (monitorflag) {
			begin();
		}
		ret = super.queryForObject(sql, argsMap, new CommonRowMapper());
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Returns every row mapped to cls through JdbcRowMapper, after the same SQL Server rewrite as
	 * the single-row forms.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, Class<?> cls) throws DataAccessException {
		List<T> ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (monitorflag) {
			begin();
		}
		ret = super.query(sql, new JdbcRowMapper<T>(cls));
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	public List<CommonDataDomain> query(String sql) throws DataAccessException {
		List<CommonDataDomain> ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (monitorflag) {
			begin();
		}
		ret = super.query(sql, new CommonRowMapper());
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, Object object, Class<?> cls) throws DataAccessException {
		List<T> ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			if (monitorflag) {
				begin();
			}
			ret = super.query(sql, argsMap, new JdbcRowMapper<T>(cls));
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			if (monitorflag) {
				begin();
			}
			ret = super.query(sql, parameterSource, new JdbcRowMapper<T>(cls));
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	public List<CommonDataDomain> query(String sql, Object object) throws DataAccessException {
		List<CommonDataDomain> ret = null;
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			if (monitorflag) {
				begin();
			}
			ret = super.query(sql, argsMap, new CommonRowMapper());
			if (monitorflag) {
				end(sql);
			}
			return ret;
		} else {
			SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
			if (monitorflag) {
				begin();
			}
			ret = super.query(sql, parameterSource, new CommonRowMapper());
			if (monitorflag) {
				end(sql);
			}
			return ret;
		}
	}

	/**
	 * Here timing starts before the SQL Server rewrite and the argument merge, so that work is
	 * counted in the measured cost.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, Object object, Map<String, Object> argsMap, Class<?> cls)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		List<T> ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		ret = super.query(sql, argsMap, new JdbcRowMapper<T>(cls));
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	public List<CommonDataDomain> query(String sql, Object object, Map<String, Object> argsMap)
			throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		List<CommonDataDomain> ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		ret = super.query(sql, argsMap, new CommonRowMapper());
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	/**
	 * Normalizes ppd in place and puts the same object into the result, so the caller sees the
	 * corrected page index and size. It then runs two statements with the same parameters: a count
	 * over the query wrapped as a subquery, and one page of rows; when monitoring is on, the
	 * timing spans both and logs the original SQL.
	 */
	@SuppressWarnings("unchecked")
	public <T> PageDomain<T> queryForPage(String sql, Object object, Class<?> cls, PageParamDomain ppd)
			throws DataAccessException {
		PageDomain<T> pd = new PageDomain<T>();
		if (monitorflag) {
			begin();
		}
		// Null ppd means page 1 at the default size; a page index of zero or less becomes 1, a
		// null or zero size becomes the default, and a negative size becomes 100000000, so page 1
		// spans up to that many rows.
		if (ppd == null) {
			ppd = new PageParamDomain();
			ppd.setPageindex(1);
			ppd.setRownumperpage(rownumperpage);
		}
		if (NonUtil.isNon(ppd.getRownumperpage())) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getPageindex() <= 0) {
			ppd.setPageindex(1);
		}
		if (ppd.getRownumperpage() == 0) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getRownumperpage() < 0) {
			ppd.setRownumperpage(100000000);
		}
		long rowcount = 0;
		List<T> datalist = null;
		// The count is built from the caller's SQL before paging is added, so it counts every
		// matching row, not just one page.
		String sqlforcount = this.getSqlByCount(sql);
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			rowcount = super.queryForObject(sqlforcount, argsMap, Long.class);
			String sqlforpage = getSqlByPage(sql, ppd);
			logger.debug(sqlforpage);
			datalist = super.query(sqlforpage, argsMap, new JdbcRowMapper<T>(cls));
		} else {
			SqlParameterSource parameterSource = null;
			// Unlike update(String, Object), a null object is not wrapped, so both queries run
			// with a null parameter source.
			if (object != null) {
				parameterSource = new BeanPropertySqlParameterSource(object);
			}
			rowcount = super.queryForObject(sqlforcount, parameterSource, Long.class);
			String sqlforpage = getSqlByPage(sql, ppd);
			logger.debug(sqlforpage);
			datalist = super.query(sqlforpage, parameterSource, new JdbcRowMapper<T>(cls));
		}
		pd.setPageParam(ppd);
		pd.setRowcount(rowcount);
		// Ceiling division: 45 rows at 20 per page gives 45 % 20 = 5 > 0, so 45 / 20 + 1 = 3
		// pages; 40 rows gives exactly 2, and 0 rows gives 0.
		int pagecount = (int) ((rowcount % ppd.getRownumperpage()) > 0 ? rowcount / ppd.getRownumperpage() + 1
				: rowcount / ppd.getRownumperpage());
		pd.setPagecount(pagecount);
		pd.setDatalist(datalist);
		if (monitorflag) {
			end(sql);
		}
		return pd;
	}

	/**
	 * Same paging flow as the typed variant, with rows returned as CommonDataDomain.
	 */
	public PageDomain<CommonDataDomain> queryForPage(String sql, Object object, PageParamDomain ppd)
			throws DataAccessException {
		PageDomain<CommonDataDomain> pd = new PageDomain<CommonDataDomain>();
		if (monitorflag) {
			begin();
		}
		if (ppd == null) {
			ppd = new PageParamDomain();
			ppd.setPageindex(1);
			ppd.setRownumperpage(rownumperpage);
		}
		if (NonUtil.isNon(ppd.getRownumperpage())) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getPageindex() <= 0) {
			ppd.setPageindex(1);
		}
		if (ppd.getRownumperpage() == 0) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getRownumperpage() < 0) {
			ppd.setRownumperpage(100000000);
		}
		long rowcount = 0;
		List<CommonDataDomain> datalist = null;
		String sqlforcount = this.getSqlByCount(sql);
		if (object instanceof Map) {
			Map<String, ?> argsMap = (Map<String, ?>) object;
			rowcount = super.queryForObject(sqlforcount, argsMap, Long.class);
			String sqlforpage = getSqlByPage(sql, ppd);
			logger.debug(sqlforpage);
			datalist = super.query(sqlforpage, argsMap, new CommonRowMapper());
		} else {
			SqlParameterSource parameterSource = null;
			if (object != null) {
				parameterSource = new BeanPropertySqlParameterSource(object);
			}
			rowcount = super.queryForObject(sqlforcount, parameterSource, Long.class);
			String sqlforpage = getSqlByPage(sql, ppd);
			logger.debug(sqlforpage);
			datalist = super.query(sqlforpage, parameterSource, new CommonRowMapper());
		}
		pd.setPageParam(ppd);
		pd.setRowcount(rowcount);
		int pagecount = (int) ((rowcount % ppd.getRownumperpage()) > 0 ? rowcount / ppd.getRownumperpage() + 1
				: rowcount / ppd.getRownumperpage());
		pd.setPagecount(pagecount);
		pd.setDatalist(datalist);
		if (monitorflag) {
			end(sql);
		}
		return pd;
	}

	public <T> PageDomain<T> queryForPage(String sql, Class<?> cls, PageParamDomain ppd) throws DataAccessException {
		// Delegates with a null object, so both the count and the page query run without bound
		// parameters.
		return queryForPage(sql, null, cls, ppd);
	}

	public PageDomain<CommonDataDomain> queryForPage(String sql, PageParamDomain ppd) throws DataAccessException {
		// Without the cast, a bare null would match the more specific RowMapper overload that
		// takes the same three arguments.
		return queryForPage(sql, (Object) null, ppd);
	}

	/**
	 * Merges bean and map into argsMap first, then uses that one map for both the count and the
	 * page query.
	 */
	@SuppressWarnings("unchecked")
	public <T> PageDomain<T> queryForPage(String sql, Object object, Map<String, Object> argsMap, Class<?> cls,
			PageParamDomain ppd) throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		PageDomain<T> pd = new PageDomain<T>();
		if (monitorflag) {
			begin();
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		if (ppd == null) {
			ppd = new PageParamDomain();
			ppd.setPageindex(1);
			ppd.setRownumperpage(rownumperpage);
		}
		if (NonUtil.isNon(ppd.getRownumperpage())) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getPageindex() <= 0) {
			ppd.setPageindex(1);
		}
		if (ppd.getRownumperpage() == 0) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getRownumperpage() < 0) {
			ppd.setRownumperpage(100000000);
		}
		String sqlforcount = this.getSqlByCount(sql);
		long rowcount = super.queryForObject(sqlforcount, argsMap, Long.class);
		String sqlforpage = getSqlByPage(sql, ppd);
		logger.debug(sqlforpage);
		List<T> datalist = super.query(sqlforpage, argsMap, new JdbcRowMapper<T>(cls));
		pd.setPageParam(ppd);
		pd.setRowcount(rowcount);
		int pagecount = (int) ((rowcount % ppd.getRownumperpage()) > 0 ? rowcount / ppd.getRownumperpage() + 1
				: rowcount / ppd.getRownumperpage());
		pd.setPagecount(pagecount);
		pd.setDatalist(datalist);
		if (monitorflag) {
			end(sql);
		}
		return pd;
	}

	public PageDomain<CommonDataDomain> queryForPage(String sql, Object object, Map<String, Object> argsMap,
			PageParamDomain ppd) throws DataAccessException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		PageDomain<CommonDataDomain> pd = new PageDomain<CommonDataDomain>();
		if (monitorflag) {
			begin();
		}
		if (argsMap == null) {
			argsMap = new HashMap<String, Object>();
		}
		if (NonUtil.isNotNon(object)) {
			argsMap.putAll(BeanUtils.describe(object));
		}
		if (ppd == null) {
			ppd = new PageParamDomain();
			ppd.setPageindex(1);
			ppd.setRownumperpage(rownumperpage);
		}
		if (NonUtil.isNon(ppd.getRownumperpage())) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getPageindex() <= 0) {
			ppd.setPageindex(1);
		}
		if (ppd.getRownumperpage() == 0) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getRownumperpage() < 0) {
			ppd.setRownumperpage(100000000);
		}
		String sqlforcount = this.getSqlByCount(sql);
		long rowcount = super.queryForObject(sqlforcount, argsMap, Long.class);
		String sqlforpage = getSqlByPage(sql, ppd);
		logger.debug(sqlforpage);
		List<CommonDataDomain> datalist = super.query(sqlforpage, argsMap, new CommonRowMapper());
		pd.setPageParam(ppd);
		pd.setRowcount(rowcount);
		int pagecount = (int) ((rowcount % ppd.getRownumperpage()) > 0 ? rowcount / ppd.getRownumperpage() + 1
				: rowcount / ppd.getRownumperpage());
		pd.setPagecount(pagecount);
		pd.setDatalist(datalist);
		if (monitorflag) {
			end(sql);
		}
		return pd;
	}

	@Deprecated
	public <T> T queryForObject(String sql, RowMapper<T> rowMapper) throws DataAccessException {
		T ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		ret = super.queryForObject(sql, (SqlParameterSource) null, rowMapper);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@Deprecated
	public <T> T queryForObject(String sql, Object object, RowMapper<T> rowMapper) throws DataAccessException {
		T ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
		ret = super.queryForObject(sql, parameterSource, rowMapper);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@Override
	@Deprecated
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws DataAccessException {
		List<T> ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		ret = super.query(sql, (SqlParameterSource) null, rowMapper);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@Deprecated
	public <T> List<T> query(String sql, Object object, RowMapper<T> rowMapper) throws DataAccessException {
		List<T> ret = null;
		if (monitorflag) {
			begin();
		}
		if (isSqlserv()) {
			sql = getSqlBySqlserv(sql);
		}
		SqlParameterSource parameterSource = new BeanPropertySqlParameterSource(object);
		ret = super.query(sql, parameterSource, rowMapper);
		if (monitorflag) {
			end(sql);
		}
		return ret;
	}

	@Deprecated
	public <T> PageDomain<T> queryForPage(String sql, Object object, RowMapper<T> rowMapper, PageParamDomain ppd)
			throws DataAccessException {
		PageDomain<T> pd = new PageDomain<T>();
		if (monitorflag) {
			begin();
		}
		SqlParameterSource parameterSource = null;
		if (object != null) {
			parameterSource = new BeanPropertySqlParameterSource(object);
		}
		if (ppd == null) {
			ppd = new PageParamDomain();
			ppd.setPageindex(1);
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getPageindex() <= 0) {
			ppd.setPageindex(1);
		}
		if (ppd.getRownumperpage() == 0) {
			ppd.setRownumperpage(rownumperpage);
		}
		if (ppd.getRownumperpage() < 0) {
			ppd.setRownumperpage(100000000);
		}
		String sqlforcount = this.getSqlByCount(sql);
		long rowcount = super.queryForObject(sqlforcount, parameterSource, Long.class);
		String sqlforpage = getSqlByPage(sql, ppd);
		logger.debug(sqlforpage);
		List<T> datalist = super.query(sqlforpage, parameterSource, rowMapper);
		pd.setPageParam(ppd);
		pd.setRowcount(rowcount);
		int pagecount = (int) ((rowcount % ppd.getRownumperpage()) > 0 ? rowcount / ppd.getRownumperpage() + 1
				: rowcount / ppd.getRownumperpage());
		pd.setPagecount(pagecount);
		pd.setDatalist(datalist);
		if (monitorflag) {
			end(sql);
		}
		return pd;
	}

	@Deprecated
	public <T> PageDomain<T> queryForPage(String sql, RowMapper<T> rowMapper, PageParamDomain ppd)
			throws DataAccessException {
		// A bare null resolves to the overload above, the only four-argument form whose third
		// parameter accepts a RowMapper.
		return queryForPage(sql, null, rowMapper, ppd);
	}

	/**
	 * Wraps the query as a derived table so any SELECT can be counted: select id from t becomes
	 * SELECT count(1) FROM (select id from t) XTABLE. On SQL Server the whole text, inner SELECTs
	 * included, also gets top 100 percent.
	 */
	private String getSqlByCount(String sql) {
		if (isSqlserv()) {
			return getSqlBySqlserv("SELECT count(1) FROM (" + sql + ") XTABLE ");
		}
		return "SELECT count(1) FROM (" + sql + ") XTABLE ";
	}

	/**
	 * The search ignores case, and only SELECT followed by a space matches, so SELECT followed by
	 * a tab or line break is left alone. SELECT a FROM (SELECT b FROM t ORDER BY b) x becomes
	 * SELECT  top 100 percent a FROM (SELECT  top 100 percent b FROM t ORDER BY b) x.
	 */
	private String getSqlBySqlserv(String sql) {
		// adds "top 100 percent" after every SELECT so that nested ORDER BY is accepted
		StringBuffer sqlbuf = new StringBuffer(sql);
		int selectlength = "SELECT ".length();
		int selectindex = sqlbuf.toString().toUpperCase().indexOf("SELECT ");
		while (selectindex != -1) {
			sqlbuf.insert(selectindex + selectlength, " top 100 percent ");
			// The next search starts right after the old keyword, inside the inserted text, which
			// holds no SELECT, so each keyword is rewritten once and the loop ends.
			selectindex = sqlbuf.toString().toUpperCase().indexOf("SELECT ", selectindex + selectlength);
		}
		return sqlbuf.toString();
	}

	/**
	 * Checks each comma-separated part of the sort clause against ORDER_ITEM and returns the text
	 * unchanged when all parts pass; a part such as id) raises IllegalArgumentException before the
	 * text is placed into the ROW_NUMBER clause. Null is returned as is.
	 */
	private String getOrderBy(String orderby) {
		if (orderby == null) {
			return null;
		}
		for (String item : orderby.split(",")) {
			if (!ORDER_ITEM.matcher(item.trim()).matches()) {
				throw new IllegalArgumentException("invalid primarykey: " + orderby);
			}
		}
		return orderby;
	}

	/**
	 * Turns the query into one page, with page numbers starting at 1. For page 3 at 20 rows, MySQL
	 * appends LIMIT 40, 20, while Oracle, SQL Server and DB2 keep row numbers 41 to 60 and return
	 * the extra FSDPRN column with each row. Any other product gets the SQL back unchanged, so the
	 * page holds every row.
	 */
	private String getSqlByPage(String sql, PageParamDomain pp) {
		if (isMysql()) {
			return sql + " LIMIT " + (pp.getPageindex() - 1) * pp.getRownumperpage() + ", " + pp.getRownumperpage();
		}
		if (isOracle()) {
			// ROWNUM is taken in a middle select over the caller's query, so the numbering follows
			// its order, and the outer select filters on it.
			return "SELECT * FROM (SELECT RET.*, ROWNUM AS FSDPRN FROM (" + sql + ") RET) WHERE FSDPRN BETWEEN "
					+ ((pp.getPageindex() - 1) * pp.getRownumperpage() + 1) + " AND "
					+ (pp.getPageindex() * pp.getRownumperpage());
		}
		if (isSqlserv()) {
			// SQL Server numbers rows by the page's primarykey after getOrderBy has checked it,
			// and the result then goes through getSqlBySqlserv so that an ORDER BY inside the
			// caller's query is accepted.
			return this.getSqlBySqlserv("SELECT * FROM (SELECT RET.*, ROW_NUMBER() OVER (ORDER BY " + getOrderBy(pp.getPrimarykey())
					+ ") AS FSDPRN FROM (" + sql + ") RET) RETTMP WHERE FSDPRN BETWEEN "
					+ ((pp.getPageindex() - 1) * pp.getRownumperpage() + 1) + " AND "
					+ (pp.getPageindex() * pp.getRownumperpage()));
		}
		if (isDb2()) {
			// DB2 uses ROW_NUMBER() OVER() with an empty window, so the numbering is not tied to
			// any column.
			return "SELECT * FROM (SELECT RET.*, ROW_NUMBER() OVER() AS FSDPRN FROM (" + sql + ") RET) WHERE FSDPRN BETWEEN "
					+ ((pp.getPageindex() - 1) * pp.getRownumperpage() + 1) + " AND "
					+ (pp.getPageindex() * pp.getRownumperpage());
		}
		return sql;
	}
}
