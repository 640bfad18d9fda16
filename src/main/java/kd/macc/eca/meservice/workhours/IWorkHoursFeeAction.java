/*
 * Defines a collection step: a context is set, then execute runs it. initialize returns new
 * instances on each call, in the fixed order the runner executes them, with CompletionSaveAction
 * before CreateCostCarryBillAction and WorkHoursDiffForConfigAction last.
 */
package kd.macc.eca.meservice.workhours;

import java.util.ArrayList;
import java.util.List;

public interface IWorkHoursFeeAction {

    /**
     * 初始化action
     *
     * @return 按执行顺序排列的action
     */
    static List<IWorkHoursFeeAction> initialize() {
        // Reordering this list changes what each action finds in the shared context.
        List<IWorkHoursFeeAction> collectionActions = new ArrayList<>(8);
        collectionActions.add(new WorkHoursFeeBuildConditionAction());
        collectionActions.add(new WorkHoursFeeTransferAction());
        collectionActions.add(new WorkHoursFeeForSWAction());
        collectionActions.add(new WorkHoursFeeForSPAction());
        collectionActions.add(new WorkHoursFeeForCUAction());
        collectionActions.add(new CompletionSaveAction());
        collectionActions.add(new CreateCostCarryBillAction());
        collectionActions.add(new WorkHoursDiffForConfigAction());
        return collectionActions;
    }

    /**
     * @param workHoursFeeContext 工时费用归集上下文
     */
    void setContext(WorkHoursFeeContext workHoursFeeContext);

    /**
     * execute business
     */
    void execute();

}
