/*
 * Starts the mailing-list service as a Spring Boot application. Once the context is up, run
 * initializes the shared database, SQL query and Redis session resources from AppConfig settings.
 */
package com.talralia.ml;

import com.talralia.ml.db.AppConfig;
import com.talralia.ml.db.DataSourceManger;
import com.talralia.ml.db.RedisDB;
import com.talralia.ml.db.SQLQueryConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@SpringBootApplication
@ComponentScan({"com.talralia", "com.talralia.db"})
public class MLApp implements CommandLineRunner {
	
	private static final Logger logger = LoggerFactory.getLogger(MLApp.class);
	
	@Autowired
	AppConfig config;
	public static void main(String[] args) {
		System.out.println("Starting appplication ...");
		SpringApplication.run(MLApp.class, args);
	}

	@Override
    public void run(String... args) throws Exception {
        
        // Spring calls run after the context is built, so the injected config is available here;
        // the data source and query set are set up before Redis.
        DataSourceManger.init(config.getDbDriver(), config.getDbUrl(), config.getDbUsername(), config.getDbPassword());
        SQLQueryConfig.loadQueries("sql_queries.properties");
        logger.debug("Starting Spring application ...");
        RedisDB.initRedis(config.getSessionRedisHost(), config.getSessionRedisPort(), config.getSessionKeyName());
       System.out.println("*********** Starting Mailing List Application *************");
    }

}
