/*
 * Requests script from the injected JsManager by project key, retail key and bill type, then
 * returns an empty JSON object.
 */
package com.calnelor.core.resolve;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DocumentResolverImp implements DocumentResolver {
    @Resource
    private JsManager jsManager;

    @Override
    public String resolve(ResolveTask task) {
        jsManager.getJs(task.getProjectKey(), task.getRetailKey(), task.getJobBillType());
        // Joins bill type and version with a hyphen, so type INV and version 2 give INV-2.
        String billType = String.format("%s-%s", task.getJobBillType().getBillType(), task.getJobBillType().getVersion());

        return "{}";
    }
}
