package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.eca.meservice.api.WorkHoursFeeService;
import kd.macc.eca.servicehelper.ServiceFactory;

/**
 * Stand-in for the host platform's part of a work-hours fee import: loads a data file into the
 * store, logs in its first bos_user, opens the progress entry, calls the service through
 * ServiceFactory, prints the result, the progress and the bills now in the store, and writes the
 * store to a file when one is given, so a later run can start from it.
 * <p>
 * Arguments: data.json acctOrg costAccount period costCenterId,... appNum progressId [save-to.json]
 */
public class Start {

    public static void main(String[] args) throws IOException {
        if (args.length < 7) {
            System.err.println("Arguments: data.json acctOrg costAccount period costCenterId,... appNum progressId [save-to.json]");
            System.exit(2);
        }
        try (InputStream in = new FileInputStream(args[0])) {
            DataStore.load(in);
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id", new QFilter[0]);
        RequestContext.get().setCurrUserId(users.length == 0 ? 0L : users[0].getLong("id"));
        ProgressHelper.setProgressParam(args[6], new ProgressParamDto());
        List<Long> costCenters = new ArrayList<>();
        for (String costCenter : args[4].split(",")) {
            costCenters.add(Long.valueOf(costCenter.trim()));
        }

        WorkHoursFeeService service = (WorkHoursFeeService) ServiceFactory.getService("WorkHoursFeeService");
        Map<String, String> result = service.importWorkHoursFee(Long.valueOf(args[1]), Long.valueOf(args[2]),
                Long.valueOf(args[3]), costCenters, args[5], args[6]);

        System.out.println("Result: " + result);
        ProgressParamDto progress = ProgressHelper.getProgressParam(args[6]);
        System.out.println("Progress: " + progress.getOpContent() + " " + progress.getComplete() + "/" + progress.getTotal() + " " + progress.getUnit());
        for (String entity : new String[]{"eca_workhoursfee", "eca_costcarrybill"}) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
            System.out.println(entity + ": " + bills.length);
            for (DynamicObject bill : bills) {
                System.out.println("  " + bill);
            }
        }
        if (args.length > 7) {
            DataStore.write(new File(args[7]));
        }
    }
}
