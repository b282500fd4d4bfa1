/*
 * Base for MyBatis DAOs that route each call to one of three session templates, picked by the
 * subclass through chooseSchema. Before each statement runs, the template's routing data source is
 * told whether to force the master: writes pass true and reads pass false. Statement ids are
 * prefixed with the subclass's fully qualified class name, so mapper namespaces must match the DAO
 * class names.
 */
package cn.com.talrevex.dao;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.wolf.spring.datasource.AutoRoutingDataSource;

import java.util.List;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/** 自动路由主从 */
public abstract class BaseDAO {

	/**
	 * One template is injected per schema, by bean qualifier, and getSqlSessionTemplate maps each
	 * DatabaseSchema constant to one of them.
	 */
	@Autowired
	@Qualifier("sqlSessionTemplate")
	protected SqlSessionTemplate sqlSession;

	@Autowired
	@Qualifier("consumerCrecordSqlSessionTemplate")
	protected SqlSessionTemplate consumerCrecordSqlSession;

	@Autowired
	@Qualifier("developerAppSqlSessionTemplate")
	protected SqlSessionTemplate developerAppSqlSession;

	/**
	 * This returns the credits template whatever chooseSchema says.
	 */
	protected SqlSessionTemplate getSqlSession() {
		return sqlSession;
	}

	private SqlSessionTemplate getSqlSessionTemplate(boolean isForceUseMasterDataSource){
		DatabaseSchema databaseSchema = chooseSchema();
		// A subclass returning null fails fast, with its class name in the message.
		if(databaseSchema == null){
			throw new NullPointerException("please set databaseSchema in class:" + getClass().getName());
		}
		SqlSessionTemplate sqlSessionTemplate = null;
		switch (databaseSchema) {
		case CREDITS:
			sqlSessionTemplate = sqlSession;
			break;
		case CONSUMER_CRECORD:
			sqlSessionTemplate = consumerCrecordSqlSession;
			break;
		case DEVELOPER_APP:
			sqlSessionTemplate = developerAppSqlSession;
			break;
		// None of the current constants reach this branch, but a constant added without a case
		// here would.
		default:
			throw new NullPointerException("当你看到这个报错的时候,你肯定没有配置返回恰当的sqlSessionTemplate,麻烦屈身进来配置一下吧");
		}

		// Only one DelegatingDataSource layer is unwrapped to reach the routing source, and data
		// sources of other types skip the master flag.
		DataSource ds = sqlSessionTemplate.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource();
		if (ds instanceof DelegatingDataSource) {
			ds = ((DelegatingDataSource) ds).getTargetDataSource();
		}
		if (ds instanceof AutoRoutingDataSource) {
			AutoRoutingDataSource autoRoutingDataSource = (AutoRoutingDataSource) ds;
			// The flag is set on the shared routing data source just before the statement runs on
			// the returned template.
			autoRoutingDataSource.determineCurrentLookupKeyByItSelf(isForceUseMasterDataSource);
		}
		return sqlSessionTemplate;
	}
	
	
	public int insert(String statement) {
		// Writes force the master data source.
		return getSqlSessionTemplate(true).insert(getStamentNameSpace(statement));
	}

	public int update(String statement) {
		return getSqlSessionTemplate(true).update(getStamentNameSpace(statement));
	}

	public <T> T selectOne(String statement, Object parameter) {
		// Reads pass false and leave the choice to AutoRoutingDataSource.
		return getSqlSessionTemplate(false).<T> selectOne(getStamentNameSpace(statement), parameter);
	}

	public int insert(String statement, Object parameter) {
		return getSqlSessionTemplate(true).insert(getStamentNameSpace(statement), parameter);
	}

	public int update(String statement, Object parameter) {
		return getSqlSessionTemplate(true).update(getStamentNameSpace(statement), parameter);
	}

	public <E> List<E> selectList(String statement, Object parameter) {
		return getSqlSessionTemplate(false).<E> selectList(getStamentNameSpace(statement), parameter);
	}

	protected String getStamentNameSpace(String method) {
		// For example, a subclass pkg.FooDAO calling "find" runs statement "pkg.FooDAO.find".
		return getClass().getName() + "." + method;
	}

	/**
	 * 例如实现该抽象方法返回return DatabaseSchema.CREDITS
	 * @return
	 */
	protected abstract DatabaseSchema chooseSchema();

}
