/*
 * For each schema, builds a Hikari pool from environment properties and wraps it in a routing data
 * source. That source feeds a MyBatis session factory, which is exposed as a named
 * SqlSessionTemplate bean. All pools share one username, password and pool-size setting; only the
 * JDBC URL differs by schema.
 */
package cn.com.talrevex.config;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.wolf.spring.datasource.AutoRoutingDataSource;
import com.zaxxer.hikari.HikariDataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * One SqlSessionTemplate per schema of DatabaseSchema, named as BaseDAO asks for them. Each sits on an
 * AutoRoutingDataSource whose master and slave are the schema's one pool on this machine; every
 * template loads all mapper XMLs (statement ids are the DAO classes' names).
 */
@Configuration
public class DataSourceConfiguration {

    @Value("${mybatis.mapper-locations}")
    private String mapperLocations;

    @Bean(name = "sqlSessionTemplate")
    public SqlSessionTemplate sqlSessionTemplate(Environment env) throws Exception {
        return template(env, DatabaseSchema.CREDITS);
    }

    @Bean(name = "consumerCrecordSqlSessionTemplate")
    public SqlSessionTemplate consumerCrecordSqlSessionTemplate(Environment env) throws Exception {
        return template(env, DatabaseSchema.CONSUMER_CRECORD);
    }

    @Bean(name = "developerAppSqlSessionTemplate")
    public SqlSessionTemplate developerAppSqlSessionTemplate(Environment env) throws Exception {
        return template(env, DatabaseSchema.DEVELOPER_APP);
    }

    /**
     * A missing required property, such as datasource.<schema name>.url, throws
     * IllegalStateException here and stops startup. Only the password is optional and may be null.
     */
    private SqlSessionTemplate template(Environment env, DatabaseSchema schema) throws Exception {
        HikariDataSource pool = new HikariDataSource();
        // Each pool takes the schema's name, which keeps the three pools apart in Hikari's logs
        // and metrics.
        pool.setPoolName(schema.getName());
        pool.setJdbcUrl(env.getRequiredProperty("datasource." + schema.getName() + ".url"));
        pool.setUsername(env.getRequiredProperty("spring.datasource.username"));
        pool.setPassword(env.getProperty("spring.datasource.password"));
        pool.setMaximumPoolSize(env.getRequiredProperty("spring.datasource.hikari.maximum-pool-size", Integer.class));
        pool.setMinimumIdle(env.getRequiredProperty("spring.datasource.hikari.minimum-idle", Integer.class));

        AutoRoutingDataSource routing = new AutoRoutingDataSource(pool, pool);

        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(routing);
        // The mybatis.mapper-locations pattern is resolved again for every template, so each
        // factory parses the same set of mapper files.
        factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources(mapperLocations));
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Maps underscore column names to camel-case properties, e.g. column consumer_id fills
        // property consumerId.
        configuration.setMapUnderscoreToCamelCase(true);
        factory.setConfiguration(configuration);
        // getObject builds the SqlSessionFactory from the data source, mappers and configuration
        // set above.
        return new SqlSessionTemplate(factory.getObject());
    }
}
