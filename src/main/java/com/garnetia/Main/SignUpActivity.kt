package com.garnetia.Main

import com.garnetia.onboardingquestionaire.OnboardingQuestionaireActivity

/**
 * The sign-up screen the callers start (with DIALOG_NEEDED) is the onboarding questionnaire, the
 * only host of SignUpFragment, which reads that extra.
 */
typealias SignUpActivity = OnboardingQuestionaireActivity
