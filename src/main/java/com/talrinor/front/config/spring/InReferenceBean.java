/*
 * Spring reference bean that extends Dubbo's ReferenceBean and adds no behaviour; initialization
 * goes unchanged to the parent.
 */
package com.talrinor.front.config.spring;

import com.alibaba.dubbo.config.spring.ReferenceBean;

public class InReferenceBean<T> extends ReferenceBean<T>{
    
    
    public InReferenceBean(){
        
    }
    
  
    @Override
    public void afterPropertiesSet() throws Exception {
       super.afterPropertiesSet();
    }
    

    
}
