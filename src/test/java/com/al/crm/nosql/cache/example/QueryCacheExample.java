package com.al.crm.nosql.cache.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Runs one select through MyBatis with QueryCachingExecutorPlugin, changes a row with plain JDBC,
 * and runs the same select in a new session: the second answer comes from the cache in Redis.
 */
public class QueryCacheExample {

    public static void main(String[] args) throws Exception {
        SqlSessionFactory factory = new SqlSessionFactoryBuilder()
                .build(Resources.getResourceAsStream("example/mybatis-config.xml"));
        execute(factory, "create table if not exists item (id int auto_increment primary key, grp varchar(40), name varchar(40))");
        execute(factory, "delete from item where grp = ?", "fruit");
        for (String name : new String[] { "apple", "banana", "cherry" }) {
            execute(factory, "insert into item (grp, name) values (?, ?)", "fruit", name);
        }
        System.out.println("first select:  " + selectNames(factory, "fruit"));
        execute(factory, "update item set name = ? where grp = ? and name = ?", "apricot", "fruit", "apple");
        System.out.println("row changed with JDBC: apple -> apricot");
        System.out.println("second select: " + selectNames(factory, "fruit"));
    }

    /**
     * Runs example.ItemMapper.selectNames in a session of its own.
     */
    public static List<String> selectNames(SqlSessionFactory factory, String grp) {
        SqlSession session = factory.openSession();
        try {
            return session.selectList("example.ItemMapper.selectNames", grp);
        } finally {
            session.close();
        }
    }

    /**
     * Runs one statement with plain JDBC, outside MyBatis and its cache.
     */
    public static void execute(SqlSessionFactory factory, String sql, Object... params) throws SQLException {
        Connection conn = factory.getConfiguration().getEnvironment().getDataSource().getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
            conn.commit();
        } finally {
            conn.close();
        }
    }
}
