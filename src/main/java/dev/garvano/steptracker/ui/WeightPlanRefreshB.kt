package dev.garvano.steptracker.ui

import dev.garvano.steptracker.ui.plan.WeightPlanCoordinator

/** 体重プランを再計算する関数参照を返す。 */
fun weightPlanRefreshB(coordinator: WeightPlanCoordinator): () -> Unit = coordinator::refresh
