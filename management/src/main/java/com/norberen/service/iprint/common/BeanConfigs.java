/*
 * Exposes the shared AppConfigs singleton as a Spring bean, so injected and static callers use one
 * object.
 */
package com.norberen.service.iprint.common;

import com.norberen.service.iprint.common.config.AppConfigs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanConfigs
{
    @Bean
    public AppConfigs appConfigs()
    {
        return AppConfigs.getInstance();
    }

}
